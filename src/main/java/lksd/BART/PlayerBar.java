/*
 * Builds the strip of playback controls by inflating one of three layouts, chosen from
 * BART.bSettingPositions and BART.bUsePlaybackSpeedBar, and then binding the views that layout
 * holds. Each button passes through setButton, which themes it, records it for resetColors and
 * makes a click send a fixed action string to Player.doPlayer. The optional speed seek bar saves
 * its position in BART.playerSpeed and changes the speed of a playing Player.myMediaPlayer.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.PlaybackParams;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.logging.Level;

public class PlayerBar extends LinearLayout {
    private final Context ctx;
    final boolean bImageBar = true;

    /**
     * Sized for the largest layout: timing mode binds six buttons and navigation mode binds five,
     * so a seventh setButton or setCheckBox call would overflow the array.
     */
    private Button[] btns = new Button[6];
    private int nbrBtns = 0;

    public PlayerBar(Context context) {
        super(context);
        ctx = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Timing mode is checked first, so it wins even if the speed flag is also set. initialize
        // branches on the same flags, so the ids it looks up exist in the inflated layout.
        if (BART.bSettingPositions) inflater.inflate(R.layout.player_bar, this);
        else if (BART.bUsePlaybackSpeedBar) inflater.inflate(R.layout.player_bar_speed, this);
        else inflater.inflate(R.layout.player_bar_small, this);
        // Must follow inflation, since initialize finds its views among the children just
        // inflated.
        initialize();
    }

    public Button playBtn;
    public Button backBtn;
    public Button setTimingBtn;
    public Button forwardBtn;
    public Button resetTimingBtn;
    public Button prevSectBtn;
    public Button prevPhraseBtn;
    public Button nextPhraseBtn;
    public Button nextSectBtn;
    public Button uploadTimingsBtn;
    /**
     * Static and cleared by each new PlayerBar, so after construction it points at this bar's
     * speed seek bar when one was bound, and is null otherwise.
     */
    public static SeekBar seekBarPlaySpeed;
    public SeekBar speedSeekBar;

    /**
     * Only the label changes; a click still sends the action captured in setButton.
     */
    public void setPlayerBtnToStop() {playBtn.setText("Stop");}
    public void setPlayerBtnToPlay() {playBtn.setText("Play");}
    
    private void initialize(){
        seekBarPlaySpeed = null;
        if (bImageBar) {
            playBtn = setButton(R.id.playSound, "Play");
            if (BART.bSettingPositions) {
                backBtn = setButton(R.id.moveBack, "Back 250ms");
                // A long press sends the finer 50 ms step. Returning true consumes the press, so
                // the 250 ms click action does not also run.
                backBtn.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Player.doPlayer("Back 50ms");
                        return true;
                    }
                });

                setTimingBtn = setButton(R.id.setTiming, "Set Timing");
                forwardBtn = setButton(R.id.moveForward, "Forw 250ms");
                forwardBtn.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Player.doPlayer("Forw 50ms");
                        return true;
                    }
                });
                resetTimingBtn = setButton(R.id.resetTiming, "Clear Time");
                uploadTimingsBtn = setButton(R.id.uploadTimings, "Upload Timings");
            } else {
                prevSectBtn = setButton(R.id.prevSect, "Prev Section");
                // Shortens the label while the click action stays "Prev Section". The next buttons
                // keep their layout text, because setButton sets none.
                prevSectBtn.setText("<<");
                prevPhraseBtn = setButton(R.id.prevPhrase, "Prev Phrase");
                prevPhraseBtn.setText("<");
                nextPhraseBtn = setButton(R.id.nextPhrase, "Next Phrase");
                nextSectBtn = setButton(R.id.nextSect, "Next Section");
                if (BART.bUsePlaybackSpeedBar) speedSeekBar = setSeekbar(R.id.speedSeekBar);
            }
        }
    }
    
    private Button setButton(int btnID, String action) {
        Button btn = (Button)findViewById(btnID); btns[nbrBtns++] = btn;
        btn.setBackgroundDrawable(Theme.makePlayerButtonDrawable());
        btn.setTextColor(Theme.colorPlayerBarButtonText);

        final String args = action;
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Player.doPlayer(args);
            }
        });
        return btn;
    }
    
    /**
     * Toggle version of setButton: a click flips BART.bSyncVerse for the "Scroll" action and
     * BART.bPlayOne for any other action, then saves the options.
     */
    private CheckBox setCheckBox(int btnID, String action, boolean bState) {
        CheckBox btn = (CheckBox)findViewById(btnID); btns[nbrBtns++] = btn;
        btn.setBackgroundDrawable(Theme.makePlayerButtonDrawable());
        btn.setTextColor(Theme.colorPlayerBarButtonText);
        btn.setChecked(bState);

        final String args = action;
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if ("Scroll".equals(args)) {
                    BART.bSyncVerse = !BART.bSyncVerse;
                } else BART.bPlayOne = !BART.bPlayOne;
                BART.WriteOptions();
            }            
        });
        return btn;
    }

    private SeekBar setSeekbar(int btnID) {
        seekBarPlaySpeed = (SeekBar)findViewById(btnID);
        seekBarPlaySpeed.setBackgroundDrawable(Theme.makePlayerButtonDrawable());
        seekBarPlaySpeed.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        // Seven positions, 0 to 6, each an index into BART.speed, so BART.speed needs at least
        // seven entries. The restore below does not save the options again, because the listener
        // acts only on fromUser changes.
        seekBarPlaySpeed.setMax(6);
        int progress = BART.playerSpeed;
        seekBarPlaySpeed.setProgress(progress);
        seekBarPlaySpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (fromUser) {
                    BART.playerSpeed = i;
                    BART.WriteOptions();
                    // PlaybackParams needs API 23. On older devices, or when nothing is playing,
                    // only the saved index changes. Example: dragging to 2 stores 2 and sets the
                    // player to BART.speed[2].
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            Player.myMediaPlayer!=null && Player.myMediaPlayer.isPlaying()) {
                        PlaybackParams myPlayBackParams = new PlaybackParams();
                        myPlayBackParams.setSpeed(BART.speed[BART.playerSpeed]);
                        Player.myMediaPlayer.setPlaybackParams(myPlayBackParams);
                    }
                }
            }
        });
        return seekBarPlaySpeed;
    }
    
    /**
     * Reapplies the current theme to every recorded button and, outside timing mode, to the speed
     * seek bar. A failure is logged as a warning instead of thrown.
     */
    public void resetColors() {
        try {
            for (int i = 0; i < nbrBtns; i++) {
                btns[i].setBackgroundDrawable(Theme.makePlayerButtonDrawable());
                btns[i].setTextColor(Theme.colorPlayerBarButtonText);
                btns[i].invalidate();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !BART.bSettingPositions) {
                if (speedSeekBar != null)
                 speedSeekBar.setBackgroundDrawable(Theme.makePlayerButtonDrawable());
            }
        } catch (Exception e) {
            BART.debug(BART.class.getName() + " resetColors", "Exception: " + e.toString(), Level.WARNING);
        }
    }
    
}
