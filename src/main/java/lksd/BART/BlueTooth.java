/*
 * Lets two Android devices copy a version's files over Bluetooth, with one side serving and the
 * other requesting. The activity builds a main screen and a progress screen, then starts a
 * BTFileShareService whose Handler messages drive the exchange. Text commands with two-digit
 * prefixes follow a fixed order: 01 asks for the list, 02 returns it, 03 requests a version, 06
 * and 07 settle which fonts are needed, and 04 announces the zip. The zip is then sent in chunks,
 * each acknowledged with a 05 that carries a byte count and CRC. Static length counters, the
 * shared checksum and the zip file fields hold the transfer state between the handler and the pack
 * and unpack worker threads.
 */
package lksd.BART;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The activity plays both roles: the side that picks a device and connects acts as client, and
 * either side can answer requests. runningAsClient is set only when this side connects.
 */
public class BlueTooth extends Activity {
    // Debugging
    private static final boolean D = true;

    // Message types sent from the BTFileShareService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * Debug labels indexed by msg.what, so index 0 is blank and positions 1 to 5 must match the
     * MESSAGE_ constants above.
     */
    public static String[] message = {
		"",
		"MESSAGE_STATE_CHANGE",
		"MESSAGE_READ",
		"MESSAGE_WRITE",
		"MESSAGE_DEVICE_NAME",
		"MESSAGE_TOAST"
    };

    // Key names received from the BTFileShareService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_VERSION = 2;
    private static final int REQUEST_ENABLE_BT = 3;
	/**
	 * Static reference to the live activity, set in onCreate; the static msg and alert helpers
	 * post through it, so they need onCreate to have run first.
	 */
	private static Activity BTActivity;
    private TextView mTitle;
    private ScrollView mMainView = null;

	// Name of connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the BluetoothFileShareService
	private BTFileShareService mBTFileShareService = null;
    
    private static final boolean bDeleteZipWhenDone = true;
    private static final boolean bUsingCRC = false;
    /**
     * Last percentage shown on the progress bar; progress is republished only when the integer
     * percent changes.
     */
    private int currProgress = 0;
    
    public static boolean runningAsClient;
    public static String fonts = "";
    public static String version = "", versionList;
    /**
     * Transfer counters shared by the handler and worker threads: send counters are used on the
     * serving side and receive counters on the requesting side, while totalFileLen is the
     * denominator for percentages on either side.
     */
    static long fileSendLenLeft, fileSentLen, fileReceiveLenLeft, fileReceivedLen, totalFileLen, chunkReceivedLen;
	/**
	 * Bytes per acknowledged chunk, 256 * 40 = 10240; the sender reads at most this much per 05
	 * reply and the receiver acknowledges each time it has gathered this much.
	 */
	public static final int chunkSize = 256 * 40;
    public static boolean taskComplete;
    public static LinearLayout progressDialog;
    public static ProgressBar mProgressBar;
    public static TextView mProgressTitle;
    public static Button mProgressCancelButton;
    /**
     * On the sender it holds the CRC of the last chunk written; on the receiver it holds the CRC
     * of the bytes received since the last 05 acknowledgement. Both sides replace it with a fresh
     * CRC32 at each chunk boundary.
     */
    Checksum checksum;
	/**
	 * On the receiver this is the value parsed from the 04 header; on the sender it is the value
	 * written into that header.
	 */
	static long crc;
    
    static final int BUFFER_SIZE = 1024;
    /**
     * Zip for the current transfer, named version + "Android.zip" in BART.root on both sides.
     * zipFileIS reads it while sending and zipFileOut writes it while receiving.
     */
    File zipFile = null;
    InputStream zipFileIS = null;
    RandomAccessFile zipFileOut = null;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BTActivity = this;
		
		// Create main view and vertical layout for screen
        LinearLayout mainLinearLayout = new LinearLayout(this);
        mainLinearLayout.setBackgroundColor(Theme.colorBackground);
        mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mainLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Title bar
        {
        	LinearLayout titleBarLayout = new LinearLayout(this);
        	titleBarLayout.setOrientation(LinearLayout.HORIZONTAL);
            Context c1 = mainLinearLayout.getContext();
            mTitle = new TextView(c1);
            mTitle.setText("Bluetooth Transfer");
            // Add views
            titleBarLayout.setLayoutParams(new LinearLayout.LayoutParams(BART.viewWidth-10, ViewGroup.LayoutParams.MATCH_PARENT));
            titleBarLayout.addView(mTitle);
            mainLinearLayout.addView(titleBarLayout);
        }

        // Get Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity marks Bluetooth unavailable and finishes before any
        // layout or service exists, so later code may assume mBluetoothAdapter is non-null.
        if (mBluetoothAdapter == null) {
            BART.BlueToothAvailable = false;
            Toast toast = Toast.makeText(BTActivity, "Bluetooth is not available", Toast.LENGTH_LONG);
            toast.show();
            finish();
            return;
        }
        
        	LinearLayout buttonLayout = new LinearLayout(this);
        	buttonLayout.setOrientation(LinearLayout.VERTICAL);

				Context c1 = mainLinearLayout.getContext();
				Button b1 = new Button(c1);
				b1.setText("Request Version");
				b1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// Bluetooth may have been switched off since start-up, so the click
						// re-checks and asks to enable it instead of opening the device list.
						if (!mBluetoothAdapter.isEnabled()) {
			        		// Ask the user to enable Bluetooth
		                    Intent serverIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		                    startActivityForResult(serverIntent, REQUEST_ENABLE_BT);
						} else {
			        		// Launch the device list to pick a device
		                    Intent serverIntent = new Intent(BlueTooth.this, BTDeviceListActivity.class);
		                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
						}
					}
				});
				buttonLayout.addView(b1);

				c1 = mainLinearLayout.getContext();
				b1 = new Button(c1);
				b1.setText("Make Discoverable");
				b1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						BlueTooth.this.ensureDiscoverable();
					}
				});
				buttonLayout.addView(b1);
            
            mainLinearLayout.addView(buttonLayout);
        
        // If BT is not on, request that it be enabled.
        // setupFileShareService() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        // Otherwise, setup the file share service
        } else {
            if (mBTFileShareService == null) setupFileShareService();
        }
        
		mMainView = new ScrollView(this);
        mMainView.addView(mainLinearLayout);
        mMainView.setBackgroundColor(Theme.colorBackground);
		
        // Create linear layout for screen
        progressDialog = new LinearLayout(this);
        progressDialog.setBackgroundColor(Theme.colorBackground);
        progressDialog.setOrientation(LinearLayout.VERTICAL);
        progressDialog.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        {
        	LinearLayout titleBarLayout = new LinearLayout(this);
        	titleBarLayout.setOrientation(LinearLayout.HORIZONTAL);
            c1 = progressDialog.getContext();
            mProgressTitle = new TextView(c1);
            mProgressTitle.setText("Bluetooth Transfer");
            // Add views
            titleBarLayout.addView(mProgressTitle);
            progressDialog.addView(titleBarLayout);
        }
        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(0);
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(BART.viewWidth-10, ViewGroup.LayoutParams.WRAP_CONTENT);
		mProgressBar.setLayoutParams(p);
        progressDialog.addView(mProgressBar);
        
        mProgressCancelButton = new Button(this);
        mProgressCancelButton.setText("Cancel");
        // Cancelling zeroes fileReceiveLenLeft so later reads are parsed as text commands again,
        // closes the partial zip, returns to the main screen and restarts the service to drop the
        // connection.
        mProgressCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				fileReceiveLenLeft = 0;
				if (zipFileOut != null) {
					try {
						zipFileOut.close();
					} catch (IOException e) {
		                if (D) debug("IOException on close of zip file - " + e);
					}
					zipFileOut = null;
				}
		        BlueTooth.this.setContentView(mMainView);
	            mBTFileShareService.stop();
	            mBTFileShareService.start();
			}
		});
        progressDialog.addView(mProgressCancelButton);

	setContentView(mMainView);
    }

	/**
	 * Gives the service the activity and mHandler, so every state change and read reaches
	 * handleMessage below; start() makes it begin accepting connections.
	 */
	private void setupFileShareService() {
		if (D) debug("BlueTooth setupFileShareService");
        mBTFileShareService = new BTFileShareService(BTActivity, mHandler);
        mBTFileShareService.start();
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        if (D) debug("--- ON DESTROY ---");
        // The service is null when Bluetooth was never enabled, hence the check before stopping
        // it.
        if (mBTFileShareService != null) mBTFileShareService.stop();
    }

    private void ensureDiscoverable() {
		if (D) debug("BlueTooth ensureDiscoverable");
        // Asks for 300 seconds of discoverability only when the adapter is not already connectable
        // and discoverable.
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            BTActivity.startActivity(discoverableIntent);
        }
    }

    /**
     * Shows a toast and sends nothing unless the service reports STATE_CONNECTED; an empty message
     * is also skipped, so only non-empty text is written as its default-charset bytes.
     */
    private void sendMessage(String message) {
		if (D) debug("BlueTooth sendMessage");
        if (mBTFileShareService.getState() != BTFileShareService.STATE_CONNECTED) {
            Toast.makeText(BTActivity, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BTFileShareService to write
            byte[] send = message.getBytes();
            mBTFileShareService.write(send);
        }
    }

    // The Handler that gets information back from the BTFileShareService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (D) debug("BlueTooth handleMessage " + BlueTooth.this.message[msg.what]);
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
		        // The state label is looked up by msg.arg1 in the state array, whose order must
		        // follow the numeric state values the service reports.
		        if (D) debug("BlueTooth handleMessage MESSAGE_STATE_CHANGE: " + BlueTooth.state[msg.arg1]);
                switch (msg.arg1) {
                case BTFileShareService.STATE_CONNECTED:
                    mTitle.setText(R.string.title_connected_to);
                    mTitle.append(mConnectedDeviceName);
                    break;
                case BTFileShareService.STATE_CONNECTING:
                    mTitle.setText(R.string.title_connecting);
                    break;
                case BTFileShareService.STATE_LISTEN:
                case BTFileShareService.STATE_NONE:
                    mTitle.setText(R.string.title_not_connected);
                    break;
                }
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                // not handled
                break;
            case MESSAGE_READ:
            	// Receiving file?
            	if (fileReceiveLenLeft > 0) {
	                byte[] readBuf = (byte[]) msg.obj;
	                int bytesRead = msg.arg1;

	                // The bytes are added to the CRC before the write, so the acknowledged CRC
	                // covers exactly what arrived in the current chunk.
	                checksum.update(readBuf, 0, bytesRead);
		    		try {
						zipFileOut.write(readBuf, 0, bytesRead);
						fileReceivedLen += bytesRead;
						chunkReceivedLen += bytesRead;
						fileReceiveLenLeft -= bytesRead;
						long crc = checksum.getValue();
						// An acknowledgement goes out once at least chunkSize bytes have gathered,
						// or for whatever remains at the end. For example, a 15000-byte zip gives
						// "05 10240 crc" and then "05 15000 crc", and each one resets the chunk
						// count and the CRC.
						if (fileReceiveLenLeft > 0) {
							if (chunkReceivedLen >= chunkSize) {
								String sendMessage = "05 " + fileReceivedLen + " " + crc + "\n";
							    byte[] send = sendMessage.getBytes();
							    mBTFileShareService.write(send);
							    chunkReceivedLen = 0;
							    checksum = new CRC32();
							}
						} else {							
							String sendMessage = "05 " + fileReceivedLen + " " + crc + "\n";
						    byte[] send = sendMessage.getBytes();
						    mBTFileShareService.write(send);
						    chunkReceivedLen = 0;
						    checksum = new CRC32();
						}
					} catch (IOException e) {
		                if (D) debug("Error: IOException on write - " + e);
						msg("Error: IOException on write - " + e);
					}
		    		// Percent is received bytes times 100 over the announced total; for example,
		    		// 10240 of 20480 shows 50. The bar is updated only when that whole number
		    		// changes.
		    		if (currProgress != (int)(fileReceivedLen*100/totalFileLen)) {
		    			currProgress = (int)(fileReceivedLen*100/totalFileLen);
		    			publishProgress(null, currProgress);
		    		}
	                if (D) debug("Received chunk len=" + bytesRead + " total=" + fileReceivedLen + " left=" + fileReceiveLenLeft);
	                if (fileReceiveLenLeft <= 0) {
	                	if (D) debug("Received last chunk, closing file and unzipping");
	        		    try {
							zipFileOut.close();
						} catch (IOException e) {
			                if (D) debug("IOException on close of zip file - " + e);
						}
				        // The local CRC went out of scope with the try block, so this tests the
				        // crc field parsed from the 04 header; any non-zero header value ends the
				        // transfer with an alert and a service restart instead of unpacking.
				        if (crc != 0) {
				        	alert("Bluetooth transfer", "Failed to receive version, CRC failure");
					        BlueTooth.this.setContentView(mMainView);
				            mBTFileShareService.stop();
				            mBTFileShareService.start();
				            if (D) debug("Back to server state");
				        } else {
				        	// Unpacking runs on its own thread so the zip can be extracted without
				        	// blocking the handler; that thread posts its UI changes back.
				        	unpackZipThread t = new unpackZipThread();
				        	t.start();
				        }
	                }
            	} else {
	                byte[] readBuf = (byte[]) msg.obj;
	                // construct a string from the valid bytes in the buffer
	                String readMessage = new String(readBuf, 0, msg.arg1);
	                // Only one trailing newline is removed, so each command must arrive complete
	                // in a single read for the prefix tests below to match.
	                readMessage = readMessage.replaceAll("\\n$", "");
	                if (D) debug(readMessage);
	                
	                // Requesting version list from server
	                if (readMessage.startsWith("01")) {
		                String versions = "";
	        	        for (int i = 0; i < BART.versionName.length; i++) {
	        	        	if (i > 0) versions += ",";
	        	        	versions += BART.versionName[i];
			            }
		                String sendMessage = "02 " + versions + "\n";
					    byte[] send = sendMessage.getBytes();
					    mBTFileShareService.write(send);
		                if (D) debug("Remote requested version list sending " + versions);
	                }
	                
	                // Received list of versions from server
	                else if (readMessage.startsWith("02 ")) {
                		// save list
                		versionList = readMessage.substring(3);
		                if (D) debug("Remote sent version list " + versionList);

                		// start version select dialog
		                Intent serverIntent = new Intent(BlueTooth.this, BTVersionListActivity.class);
		                startActivityForResult(serverIntent, REQUEST_VERSION);
	                }

	                // Requesting selected version from server
	                else if (readMessage.startsWith("03 ")) {
	                	String requestedVersion = readMessage.substring(3);
	                	// getRequiredFonts returns the fonts with a leading comma each, so the
	                	// reply reads "06 " + version + ",font1,font2", or just "06 " + version
	                	// when none are listed or the file is missing.
	                	String fonts = getRequiredFonts(BART.root, requestedVersion);
					    byte[] send = ("06 " + requestedVersion + fonts + "\n").getBytes();
		                mBTFileShareService.write(send);
	                	// 06 sends the version with the fonts listed in its Version.txt
	                }

	                // Remote is about to send the zipped version: length and CRC follow
	                else if (readMessage.startsWith("04 ")) {
        				// The header layout is fixed: three characters of version, then length and
        				// CRC separated by spaces. For example, in "04 XYZ 20480 0" the space at
        				// index 6 gives version XYZ, the next space ends the length 20480, and the
        				// CRC is 0.
        				version = readMessage.substring(3,6);
				        if (D) debug("Remote sending version " + version);
				        currProgress = 0;
				        setViewProgress();
				        publishProgress("Receiving version " + version + "...", currProgress);
				        int n = readMessage.indexOf(' ', 7);
				        fileReceivedLen = 0;
				        // The length is parsed as an int, so the announced size must fit in an int
				        // and be written in decimal.
				        fileReceiveLenLeft = Integer.parseInt(readMessage.substring(7,n));
				        totalFileLen = fileReceiveLenLeft;
				        // create new file to save stream
				    	zipFile = new File(BART.root, version + "Android.zip");
				        try {
							// Mode "rw" opens an existing file without truncating it, and writes
							// start at offset 0.
							zipFileOut = new RandomAccessFile(zipFile, "rw");
						} catch (FileNotFoundException e) {
			                if (D) debug("Error: FileNotFoundException - " + e);
							msg("Error: FileNotFoundException - " + e);
							fileReceiveLenLeft = 0;
							restartService();
							break;
						}
			        	checksum = new CRC32();
					    // "05 0 0" tells the sender that nothing has arrived yet; the sender's
					    // fresh CRC32 also reads 0, so this first acknowledgement passes both of
					    // its checks and starts the first chunk.
					    byte[] send = ("05 0 0\n").getBytes();
		                mBTFileShareService.write(send);
		                chunkReceivedLen = 0;
				        crc = Long.parseLong(readMessage.substring(n+1));
	                }

	                // Server received partial chunk response, send next
	                else if (readMessage.startsWith("05 ")) {
			            if (D) debug("Remote received chunk, send next if available");
				        int n = readMessage.indexOf(' ', 3);
				        long rcvdLen = Long.parseLong(readMessage.substring(3,n));
				        // The acknowledged byte total must equal what has been sent; any mismatch
				        // ends the send and deletes the zip without restarting the service.
				        if (rcvdLen != fileSentLen) {
			                if (D) debug("Error: File send out of alignment");
				        	msg("Error: File send out of alignment");
				        	closeSendZip();
				        } else {
					        long rcvdCRC = Long.parseLong(readMessage.substring(n+1));
					        long crc = checksum.getValue();
					        // The CRC returned must equal the CRC of the chunk just sent; for the
					        // very first 05 both are 0.
					        if (rcvdCRC != crc) {
				                if (D) debug("Error: File send checksum error at " + rcvdLen + ". Expected " + crc + ", received " + rcvdCRC);
					        	msg("Error: File send checksum error");
					        	closeSendZip();
					        } else {
						        if (fileSendLenLeft > 0) {
						        	long len = fileSendLenLeft;
						        	// Each chunk is the smaller of chunkSize and what remains. For
						        	// example, 15000 bytes go as 10240 and then 4760, and a later
						        	// 05 finds fileSendLenLeft at 0 and finishes.
						        	if (len > chunkSize) len = chunkSize;
						            byte[] buffer = new byte[(int)len];
						            try {
										// len is overwritten with the count actually read, and the
										// CRC and counters use that count; the write passes the
										// whole buffer as allocated.
										len = zipFileIS.read(buffer);
									} catch (IOException e) {
						                if (D) debug("IOException on write to zip file - " + e);
										msg("Error: IOException on read of zip file - " + e);
										closeSendZip();
										break;
									}
				                	checksum = new CRC32();
				        			checksum.update(buffer, 0, (int)len);
									mBTFileShareService.write(buffer);
									fileSendLenLeft -= len;
									fileSentLen += len;
								    if (currProgress != (int)(fileSentLen*100/totalFileLen)) {
								    	currProgress = (int)(fileSentLen*100/totalFileLen);
								    	publishProgress(null, currProgress);
								    }
						        } else {
				    		    	// A 05 that arrives with nothing left confirms the last chunk,
				    		    	// so the stream is closed, the zip is deleted and the service
				    		    	// restarts for a new connection.
				    		    	try {
										zipFileIS.close();
									} catch (IOException e) {
						                if (D) debug("IOException on close of zip file - " + e);
									}
				    			    msg("Finished sending version " + version);
						    		if (bDeleteZipWhenDone) zipFile.delete();
						        	// Return to communications screen
							        BlueTooth.this.setContentView(mMainView);
						            mBTFileShareService.stop();
						            mBTFileShareService.start();
						        }
					        }
				        }
	                }

	                // Remote sent the fonts the version needs, reply with those missing here
	                else if (readMessage.startsWith("06 ")) {
	                	// fonts required to implement the received version
	                	String[] s = readMessage.substring(3).split(",");
	                	version = s[0];
	                	String fonts = "";
	                    for (int i = 1; i < s.length; i ++){
	                    	File versionfolder = BART.BARTActivity.getVersionFolder(s[i]);
	                    	File fontFile = 	new File(versionfolder, s[i]);
	                    	// Only fonts missing from their version folder are listed in the 07
	                    	// reply, so a receiver that has every font replies with just "07 " +
	                    	// version.
	                    	if (!fontFile.exists()) {
			                	fonts += "," + s[i];
	                    	}
	                    }
					    if (D) debug("Sending \"07 " + version + fonts + "\"");
	                    byte[] send = ("07 " + version + fonts + "\n").getBytes();
		                mBTFileShareService.write(send);
	                }

	                // Remote sent required fonts, send version
	                else if (readMessage.startsWith("07 ")) {
	                	// The version is taken from the three characters after "07 ". Anything
	                	// after index 6 is the comma list of missing fonts without its first
	                	// comma; for example, "07 XYZ,f.ttf" gives fonts "f.ttf".
	                	version = readMessage.substring(3,6);
		        		currProgress = 0;
					    setViewProgress();
		            	zipFile = new File(BART.root, version + "Android.zip");
		        		// extract arguments
		        		if (readMessage.length() > 6) fonts = readMessage.substring(7);
		        		else fonts = "";
		        		// Set up progress view, zip files, report size and start send
		        		packZipThread t = new packZipThread();
	        			t.start();
	                }
	                
	                // Unknown or failed to transmit message
	                else if (readMessage.startsWith("99")) {
		                if (D) debug("BlueTooth unknown message read " + readMessage);
		                msg("BlueTooth unknown message read " + readMessage);
	                } else {
		                // Any other text is returned prefixed with 99 so the peer can report what
		                // it could not read.
		                byte[] sendMessage = new String("99 " + readMessage + "\n").getBytes();
		                if (D) debug("BlueTooth unknown message read " + readMessage);
		                msg("BlueTooth unknown message read " + readMessage);
					    mBTFileShareService.write(sendMessage);
	                }
            	}
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
		        if (D) debug("BlueTooth handleMessage MESSAGE_DEVICE_NAME: " + mConnectedDeviceName);
		        msg("BlueTooth handleMessage MESSAGE_DEVICE_NAME: " + mConnectedDeviceName);

                Toast.makeText(BTActivity, "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
		        if (D) debug("BlueTooth handleMessage MESSAGE_TOAST: " + msg.getData().getString(TOAST));
                Toast.makeText(BTActivity, msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                break;
            default:
		        if (D) debug("BlueTooth handleMessage UNHANDLED");
		        msg("BlueTooth handleMessage UNHANDLED");
            }
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (D) debug("BlueTooth onActivityResult");
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE_SECURE:
	        if (D) debug("BlueTooth onActivityResult REQUEST_CONNECT_DEVICE_SECURE " + resultCode);
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectDevice(data);
            }
            break;
        case REQUEST_VERSION:
	        if (D) debug("BlueTooth onActivityResult REQUEST_VERSION " + resultCode);
            // When version list returns with selected version to receive
            if (resultCode == Activity.RESULT_OK) {
		    	// The progress screen shows an indeterminate bar until the server has zipped the
		    	// version and its 04 header arrives to set a size.
		    	setViewProgress();
	            publishProgress("Waiting for remote to zip and send...", -1);
                String version = data.getExtras().getString(BTVersionListActivity.VERSION_LIST_CHOICE);
		        if (D) debug("Requesting version " + version);
			    byte[] send = ("03 " + version + "\n").getBytes();
		        msg("Requesting version " + version);
	            mBTFileShareService.write(send);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
	        if (D) debug("BlueTooth onActivityResult REQUEST_ENABLE_BT " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled
                setupFileShareService();
            } else {
		        if (D) debug("BT not enabled");
                Toast.makeText(BART.BARTActivity, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void connectDevice(Intent data) {
        // Get the device MAC address
        if (D) debug("BlueTooth connectDevice");
        String address = data.getExtras().getString(BTDeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        runningAsClient = true;
        try {
            mBTFileShareService.connect(device);
        } catch (Exception e) {
			alert("Bluetooth: connectDevice", "Cannot connect to device");
        }
    }

    /**
     * Reads root/version3 + "Version.txt" as UTF-8 and collects the values of FontOnAndroid= and
     * InterfaceFont= lines (both prefixes are 14 characters), each with a leading comma. For
     * example, lines "FontOnAndroid=a.ttf" and "InterfaceFont=b.ttf" give ",a.ttf,b.ttf". A
     * missing or unreadable file is reported by toast and yields whatever was gathered, down to
     * "".
     */
    public static String getRequiredFonts(File root, String version3) {
    	// Get fonts required
	    String fonts = "";
	    File versionFile = new File(root, version3 + "Version.txt");
	    BufferedReader reader = null;
	    try {
	    	reader = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile), "UTF8"));
	    	String line = reader.readLine();
	    	while (line != null) {
	        	if (line.startsWith("FontOnAndroid=")) {
	        		fonts += "," + line.substring(14);
	        	} else if (line.startsWith("InterfaceFont=")) {
	        		fonts += "," + line.substring(14);
	        	}
	    		line = reader.readLine();
	    	}
	    } catch (UnsupportedEncodingException e) {
	    	msg("UnsupportedEncodingException " + e);
	    } catch (FileNotFoundException e1) {
	    	msg("FileNotFoundException " + e1);
	    } catch (IOException e) {
	    	msg("IOException " + e);
	    } finally {
	    	if (reader != null) try { reader.close(); } catch (IOException e) {}
	    }
		return fonts;
    }
    
	/**
	 * Zips the version files and the given fonts into the root folder.
	 * @param fonts includes leading comma, separated with commas
	 * @return false if zipping failed
	 */
    private boolean packZip(File path, String fileName, final String version3, String fonts) {
    	// Start zipping fonts and version files 
    	ArrayList<String> FileList = new ArrayList<String>();
        // Start file prefix that need to be zipped
        File versionFileFolder = BART.BARTActivity.getVersionFolder(version3 + "Version.txt");
        File[] versionFiles = versionFileFolder.listFiles();
        for (int i=0;i<versionFiles.length;i++){
        	String s = versionFiles[i].getName();
            if (s.startsWith(version3) && !s.equals(version3 + "Android.zip")) {
            	if (D) debug("zipping " + versionFiles[i].getAbsolutePath());
                FileList.add(versionFiles[i].getAbsolutePath());
            }
        }
        // Add the font files
        String[] s = fonts.split(",");
        for (int i=0; i<s.length; i++) {
        	String fontFileName = s[i];
        	// Splitting a list with a leading comma gives an empty first name, which is skipped
        	// here.
        	if (!"".equals(fontFileName)) {
            	File versionfolder = BART.BARTActivity.getVersionFolder(fontFileName);
            	File fontFile = 	new File(versionfolder, fontFileName);
            	// A font name that resolves outside its version folder, for example through "..",
            	// is left out of the zip rather than read.
            	if (!isInFolder(versionfolder, fontFile)) {
            		if (D) debug("skipping " + fontFileName);
            		continue;
            	}
            	if (D) debug("zipping " + fontFile.getAbsolutePath());
                FileList.add(fontFile.getAbsolutePath());
        	}
        }
        // zip into the root folder
        String zipFileName = BART.root + "/" + fileName;
        try {
			zip(FileList, zipFileName);
		} catch (IOException e1) {
			BART.debug("Failed zip " + e1.getMessage());
		    // The zip method changes the bar's maximum to the file count, so it is set back to 100
		    // for the percent-based send progress on both failure and success.
		    mProgressBar.setMax(100);
			publishProgress(null, 0);
			return false;
		}
	    mProgressBar.setMax(100);
		publishProgress(null, 0);
		return true;
    }

    /**
     * Compares canonical paths and appends a separator to the base so that a sibling with the same
     * prefix does not pass; for example, "/data/ab/x" is not inside "/data/a". Any IOException
     * counts as outside.
     */
    private static boolean isInFolder(File folder, File file) {
    	try {
    		String base = folder.getCanonicalPath();
    		if (!base.endsWith(File.separator)) base += File.separator;
    		return file.getCanonicalPath().startsWith(base);
    	} catch (IOException e) {
    		return false;
    	}
    }

    /**
     * Each entry is named by the text after the last "/", so every file lands at the top level of
     * the zip. During zipping the bar runs from 0 to the file count, with one step per file.
     */
    private void zip(ArrayList<String> _files, String zipFileName) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));        
        try {
          byte data[] = new byte[BUFFER_SIZE];
          mProgressBar.setMax(_files.size());

          for (int i = 0; i < _files.size(); i++) {
        	  String filename = _files.get(i);
        	  publishProgress("Zipping " + filename.substring(filename.lastIndexOf("/")+1) + "...", i);
  		      if (D) debug("zipping " + _files.get(i));
  			  File f = new File(_files.get(i));
  			  FileInputStream fi = new FileInputStream(filename);
              BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
        	  try {
	              ZipEntry entry = new ZipEntry(filename.substring(filename.lastIndexOf("/") + 1));
	              entry.setSize(f.length());
	              out.putNextEntry(entry);
	              int count;
	              while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
	                 out.write(data, 0, count);
	              }
        	  } finally {
                 // The input stream is closed per file even when putNextEntry or a read throws;
                 // the outer finally closes the zip stream.
                 origin.close();
        	  }
          }
        } finally {
            out.close();
        }
    }

    
	/**
	 * unzip a zipfile into the given directory.
	 */
	private boolean unpackZip(File path, String zipFileName) {
		ZipInputStream zin = null;
		FileOutputStream out = null;
		try {
			InputStream in = new FileInputStream(new File(path, zipFileName));
			zin = new ZipInputStream(new BufferedInputStream(in));
			ZipEntry entry;
			int size;
	        byte[] buffer = new byte[chunkSize];
	        String basePath = path.getCanonicalPath();
			while ((entry = zin.getNextEntry()) != null) {
				String canonicalPath = new File(basePath, entry.getName()).getCanonicalPath();
				// entries must stay inside the target directory
				if (!canonicalPath.startsWith(basePath + File.separator)) {
					alert("BlueTooth transfer", "Security exception while trying to unzip " + canonicalPath);
					return false;
				}
				String entryName = entry.getName();
				if (D) debug("Unzipping " + entryName);
				out = new FileOutputStream(new File(path, entryName));
				long len = entry.getSize();
				long totalLen = 0;
				int k = 0;
			    currProgress = 0;
			    publishProgress("Unzipping " + entryName + " size=" + len + "...", currProgress);
			    while ((size = zin.read(buffer)) != -1) {
			    	// give up after repeated empty reads
			    	if (size == 0) {
			    		k ++;
			    		if (k > 10) {
			    			BART.debug("Failed unzip");
			    			alert("Bluetooth transfer", "Failed unzip of file " + entryName);
			    			return false;
			    		}
			    	} else {
			    		k = 0;
			    	}
			    	totalLen += size;
			    	// Updates in steps of about ten percent: currProgress holds a percent and its
			    	// tens digit is compared with the tens of the new share. For example, with len
			    	// 1000 and totalLen 250, 0 differs from 2 and the bar moves to 25.
			    	if (currProgress / 10 != (int)(totalLen*10/len)) {
				    	currProgress = (int)(totalLen*100/len);
				    	publishProgress("Unzipping " + entryName + "...", currProgress);
			    	}
					out.write(buffer, 0, size);
			    }
				out.close();
				out = null;
				zin.closeEntry();
			}
			zin.close();

			BlueTooth.this.runOnUiThread(new Runnable() {
				public void run() {
			        BlueTooth.this.setContentView(mMainView);
				}
			});

		} catch (IOException e) {
			BART.debug("Failed unzip " + e.getMessage());			
			alert("Bluetooth transwer", "Failed unzip " + e.getMessage());
			return false;
		} catch (Exception e) {
			BART.debug("Failed unzip " + e.getMessage());			
			alert("Bluetooth transwer", "Failed unzip " + e.getMessage());
			return false;
		} finally {
			if (out != null) try { out.close(); } catch (IOException e) {}
			if (zin != null) try { zin.close(); } catch (IOException e) {}
		}
		msg("Successfully received version " + version);
		return true;
	}


	// calculate checksum value using BufferedInputStream
	public long checksumBufferedInputStream(File filepath) throws IOException {
		long len = filepath.length();
		InputStream inputStream = new BufferedInputStream(new FileInputStream(filepath));
		try {
	    Checksum checksum = new CRC32();
	    int k = 0;
		long totalLen = 0;
	    int b;
	    while ((b = inputStream.read()) != -1) {
	       checksum.update(b);
	       totalLen ++;
	       if (k / 10 != (int)(totalLen*10/len)) {
		    	k = (int)(totalLen*100/len);
		    	publishProgress("Calculating checksum...", k);
	       }
	    }
	    return checksum.getValue();
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Writes to BART.debugStream and flushes after every line, so output is not held in a buffer.
	 */
	public static void debug(String s) {
		BART.debugStream.println(s);
		BART.debugStream.flush();
	}

    /**
     * May be called from any thread; the toast is posted to the UI thread, anchored near the top
     * of the screen.
     */
    public static void msg(final String m) {
    	BTActivity.runOnUiThread(new Runnable() {
			public void run() {
		        Toast toast = Toast.makeText(BTActivity, m, Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.TOP, -30, 50);
		        toast.show();
			}
		});
    }

    /**
     * Posts a one-button dialog to the UI thread, so worker threads such as the unzip can call it
     * directly; the button only dismisses the dialog.
     */
    public static void alert(final String title, final String message) {
    	BTActivity.runOnUiThread(new Runnable() {
			public void run() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(BTActivity);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(Strings.getString("Yes"), new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int whichButton) {
		      dialog.dismiss();
		  }
		});
		final AlertDialog alrt = alert.create();
		alrt.show();
		BART.setDialogButtonLayout(alrt);
			}
		});
    }

    /**
     * Position must equal the numeric state value the service reports, because handleMessage uses
     * msg.arg1 as the index.
     */
    public static String[] state = {
    	"STATE_NONE",
    	"STATE_LISTEN",
    	"STATE_CONNECTING",
    	"STATE_CONNECTED"
    };
      
    private class packZipThread extends Thread {
    	public void run() {
    		super.run();
		// Zips the version and fonts chosen by the last 07 into zipFile's name under BART.root; on
		// failure it toasts and restarts the service, so no 04 header is sent.
		if (!packZip(BART.root, zipFile.getName(), version, fonts)) {
			msg("Failed to zip version " + version);
			restartService();
			return;
		}
	    currProgress = 0;
	    publishProgress("Sending version " + version + "...", currProgress);
        	// The header, the counters and the read stream are set up on the UI thread, the same
        	// thread as the handler that processes the 05 replies. For that reason the counters
        	// and the fresh CRC are in place before the receiver's first acknowledgement is
        	// handled.
        	BlueTooth.this.runOnUiThread(new Runnable() {
    			public void run() {
    			    byte[] send = ("04 " + version + " " + zipFile.length() + " " + crc + "\n").getBytes();
    	            mBTFileShareService.write(send);
    	            if (D) debug("Remote requested version " + version);
    		        msg("Remote requested version " + version);
        			// Counters come from the zip's length on disk, the same figure sent in the
        			// header, so the 05 totals can be compared with fileSentLen.
        			fileSendLenLeft = zipFile.length();
        			fileSentLen = 0;
        			totalFileLen = fileSendLenLeft;
                	checksum = new CRC32();
        			try {
						zipFileIS = new FileInputStream(zipFile);
					} catch (FileNotFoundException e) {
						if (D) debug("Error: FileNotFoundException - " + e);
						msg("Error: FileNotFoundException - " + e);
						restartService();
					}
    			}
    		});
    	}
    }

    private class unpackZipThread extends Thread {
    	public void run() {
		super.run();
		// Runs on the worker thread, so the 100 ms pause in setViewProgress does not hold up the
		// UI thread here.
		setViewProgress();
        publishProgress("Unzipping...", -1);
		boolean unpacked = unpackZip(BART.root, zipFile.getName());
		// The downloaded zip is deleted whether or not extraction succeeded.
		zipFile.delete();
		if (!unpacked) {
			restartService();
			return;
		}
        BlueTooth.this.runOnUiThread(new Runnable() {
			public void run() {
    			BART.debug("Going to new version");
    			boolean found = false;
	            // The found flag keeps the first matching name, and only an unmatched version is
	            // appended to BART.versionName. In both cases it becomes the current version
	            // before the options are saved and the view is redrawn.
	            for (int i = 0; i < BART.versionName.length; i++) {
	    			// Version set to loaded version
					if (!found && version.equals(BART.versionName[i])) {
						BART.mainView.version.version = BART.versionName[i];
						found = true;
					}
    			}
	            if (!found) {
    				// put newly loaded version in language name array
	    			String[] languages = new String[BART.versionName.length + 1];
	    			System.arraycopy(BART.versionName, 0, languages, 0, BART.versionName.length);
	    			languages[BART.versionName.length] = version;
	    			BART.versionName = languages;
	    			// Version set to loaded version
	    			BART.mainView.version.version = version;
	            }
	            BART.WriteOptions();
					BART.mainView.version.setVersion();
					BART.titleBar.setVersionSelectButton(BART.mainView.version.version);
					BART.mainView.setVerse = true;
					BART.mainView.reDraw();
		            BlueTooth.this.setContentView(mMainView);
		            // After a completed receive, the connection is dropped and the service
		            // restarts, so this side can accept the next transfer.
		            mBTFileShareService.stop();
		            mBTFileShareService.start();
		            if (D) debug("Back to server state");
    			}
    		});
    	}
    }
    
    /**
     * Can be called from worker threads; it posts the return to the main screen and the service
     * stop and start to the UI thread.
     */
    private void restartService() {
    	BlueTooth.this.runOnUiThread(new Runnable() {
			public void run() {
		        BlueTooth.this.setContentView(mMainView);
	            mBTFileShareService.stop();
	            mBTFileShareService.start();
			}
		});
    }

    /**
     * Closes the send stream and deletes the zip without restarting the service or changing the
     * screen.
     */
    private void closeSendZip() {
    	try {
			if (zipFileIS != null) zipFileIS.close();
		} catch (IOException e) {
            if (D) debug("IOException on close of zip file - " + e);
		}
		if (bDeleteZipWhenDone && zipFile != null) zipFile.delete();
    }

    /**
     * Posts the switch to the progress screen and then sleeps the calling thread for 100 ms. An
     * interrupt during the sleep is logged and otherwise ignored.
     */
    public void setViewProgress() {
	    BlueTooth.this.runOnUiThread(new Runnable() {
			public void run() {
			    BlueTooth.this.setContentView(progressDialog);
			}
		});
	    try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
	    	Logger.getLogger(BlueTooth.class.getName()).log(Level.SEVERE, null, ex);
		}
    }
    
    /**
     * Can be called from any thread. A null msg keeps the current title, and a negative progress
     * switches the bar to indeterminate instead of setting a value.
     */
    public void publishProgress(final String msg, final int progress) {
    	BlueTooth.this.runOnUiThread(new Runnable() {
			public void run() {
				if (msg != null) mProgressTitle.setText(msg);
				if (progress >= 0) {
				    mProgressBar.setIndeterminate(false);
				    mProgressBar.setProgress(progress);
				} else mProgressBar.setIndeterminate(true);
				progressDialog.invalidate();
			}
		});
    }
    
}
