package lksd.BART;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import java.util.logging.Level;

public class MainView extends View {
	
	public Version version;
	public TextStyle textStyle;
	
	public int interWordSpace;
	public int margin;
	public int width;
	
    int firstWordToChangeDirection;  // word number where to change if direction change on this line, -1 if none
    
	public int[] verseHeight;

    public float mScaleFactor;
    public InterDisplay interDisplay;
    

	/**
	 * Only ASCII a-z are changed. Each lower-case run is upper-cased and shrunk to 0.8 size, so
	 * "Lord" becomes "LORD" with the span over "ORD", and capitals stay full size.
	 */
	public SpannableString getSmallCapsString(String str) {
		
    	char buf[] = str.toCharArray();
    	
    	// There is at most one run per character, so arrays of buf.length cannot overflow.
    	int strt[] = new int[buf.length];
    	int end[] = new int[buf.length];
    	int i, j;
    	boolean capsWord = false;
    	for (i=0, j=0; i<buf.length;++i) {
    		if (buf[i]>='a' && buf[i]<='z') {
    			if (!capsWord)
    				strt[j] = i;
    			buf[i] += 'A'-'a';
    			capsWord = true;
    		}
    		else if (capsWord) {
    			end[j++] = i;
    			capsWord = false;
    		}
    	}
    	if (capsWord)
    		end[j++] = buf.length;  // needed if lower case letters run to the end of the string
    	
    	SpannableString ss1 = new SpannableString(String.valueOf(buf));
    	
    	for (i=0; i<j; ++i)
    		ss1.setSpan(new RelativeSizeSpan(0.8f), strt[i], end[i], Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
    	return ss1;
    	
	}
	
	/**
	 * Words starting with a backslash keep their x and take no width in the reversed run.
	 */
	public void reverseWords(int firstWordToChangeDirection, int xAtChangeInDirection, int wd, int vs) {
		// from wd-1 down to firstWordToChangeDirection, reverse the justified words
		// except if the word starts with \ then don't change (font change character)
		
		if (version.bRTL) {
			for (int i=wd-1; i>=firstWordToChangeDirection; --i) {
				Word word = version.getWordFromCache(i, vs);
				if(word.word.startsWith("\\")) continue;
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseWords", "***** reversing word "+i+" \""+word.word+"\"", Level.INFO);
				short xWas = word.x;
				word.x = (short) xAtChangeInDirection;
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseWords", "x was "+(int)xWas+" now "+xAtChangeInDirection, Level.INFO);
				xAtChangeInDirection-= word.fullWidth+interWordSpace;
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseWords", "width "+word.fullWidth+" x now "+xAtChangeInDirection, Level.INFO);
			}
		}
		else {
			// reversal of an RTL stream is only done when the language is RTL
			
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseWords", "RTL stream not handled in LTR at verse "+vs, Level.SEVERE);
		}
		
	}
	
	
	private int handleHeading(Word word, int y) {
		
		int lineWidth = 0;  // total width of words on this line
		int lineStart=0;  // first word on this line
		int advance = 0;  // indent of the current line
		int wordAdvance;  // advance of the current word
		int wordWidth;
		short title = 0; 
		int lineSpace;
		int lineY = y;
                int width = this.width;
		
		// This returns 0, not a y position, when the heading has no first word.
		if (word.hdrWords[0]==null) {
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" getVerseWordPosns", "word.hdrWords[0] == null", Level.SEVERE);
			return 0;  // an error
		}
		
		title = word.hdrWords[0].titleType;
		
		if (TextStyle.isIntroParagraph(title))
			advance = TextStyle.getIndent(version, title, true, mScaleFactor) + margin;
		
		lineSpace = (int) (version.iwsFactor*mScaleFactor);
		
		// Title types up to 15 get a quarter of their scaled font size as extra space above. Font
		// 24 at scale 1 adds 6.
		if (title <= 15)
			lineY += (int)(textStyle.getTitleFontSize(title)*mScaleFactor / 4.f);
				
		// This is reset once per heading, and setHdrPositions carries it from one line of the
		// heading to the next.
		firstWordToChangeDirection = -1;   // Flag indicating no direction change in line yet
		
		for (int wd=0; wd<word.hdrWords.length; ++wd) {
			if (word.hdrWords[wd] != null) {
			
				// First, is this word a new line
				if (wd != 0 && word.hdrWords[wd].bNewLine) {
					// graphically start a new line
					
					if (!interDisplay.bDisplayIntroductions && TextStyle.isIntroHeader(title)) {
						// suppressed introduction heading: nothing to position
						title = word.hdrWords[wd].titleType;  // title was for previous line
					}
					else {						
						lineY += setHdrPositions(word, lineWidth, title, lineStart, wd-1, lineY, lineSpace, advance);
						title = word.hdrWords[wd].titleType;
						if (TextStyle.isIntroParagraph(title)) advance = TextStyle.getIndent(version, title, true, mScaleFactor) + margin;
						else advance=0;
					}
					
					lineSpace = (int) (version.iwsFactor*mScaleFactor);
					lineStart = wd;
					lineWidth = 0;
				}
				
				wordAdvance = 0;
				if (wd!=0 && !word.hdrWords[wd].bNewLine)
					wordAdvance = (int)(word.hdrWords[wd].advance * (textStyle.getTitleFontSize(title)*mScaleFactor/18.f));
				
				// Hidden or suppressed words are not laid out
				if ((interDisplay.bDisplayIntroductions || !TextStyle.isIntroHeader(title)) && title!=16 && title!=17 && title!=39) {

					wordWidth = word.hdrWords[wd].wordWidth;
					int jj=0;
									
					// Get the width needed for this word including any interlinear glosses
					
					if(interDisplay.bDisplayInterlinear && version.bHasGloss && interDisplay.bDisplayGloss && !"HEB".equals(version.version) && !"GNT".equals(version.version)) {
						// wordWidth is set to max of original word(s) and the associated gloss
						for(int j=wd+1; j<word.hdrWords.length; ++j, ++jj) {
							// a following word overlapping the same gloss has glossInx between -35 and 0
							if(word.hdrWords[j].glossInx<0 && word.hdrWords[j].glossInx>-35) {
								wordWidth += word.hdrWords[j].wordWidth + interWordSpace;
							}
							else break;
						}
						if (word.hdrWords[wd].glossWidth>wordWidth) wordWidth = word.hdrWords[wd].glossWidth;
					}
					else
						wordWidth -= wordAdvance;
									
					// If adding wd will not fit in the width, then output what we have so far and start a new line
					
					if ((lineWidth+wordWidth + (lineWidth>0 ? lineSpace : 0)) >
							width-margin-(TextStyle.isIntroParagraph(title)?0:margin)-advance) {
						
						lineY += setHdrPositions(word, lineWidth, title, lineStart, wd-1, lineY, lineSpace, advance);

						// After a wrap the intro indent is taken with false, while new lines use
						// true.
						if (TextStyle.isIntroParagraph(title)) advance = TextStyle.getIndent(version, title, false, mScaleFactor) + margin;
						else advance=0;
						
						if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss)
							lineWidth = wordWidth;
						else
							lineWidth = word.hdrWords[wd].wordWidth;

						lineStart = wd;
					}
					else
						lineWidth += wordWidth + (lineWidth>0 ? lineSpace : 0);
					
					wd+=jj;  // add on any number of overlapping following words
				}
			}
			else {
				BART.msg("Heading word = null");
			}
		}  // end analysing loop
								
		// The last line is positioned unless it belongs to a suppressed introduction heading.
		if((interDisplay.bDisplayIntroductions || !TextStyle.isIntroHeader(title))) {
			lineY += setHdrPositions(word, lineWidth, title, lineStart, word.hdrWords.length - 1, lineY, lineSpace, advance);
		}
	
		return lineY;
	}
	
	// ======= Set coords of heading words and account for Interlinear display
	
	// lineWidth is used for centering; returns the height of the line
	private int setHdrPositions(Word word, int lineWidth, int title, int lineStart, int lastWord, int draw_line, int lineSpacing, int indent) {
		
		int wd;
		int x;  // x of the current word
		int xAtChangeInDirection;
		int advance;
		int nbrOverlapping;
		
		// Returning 0 height keeps hidden heading types from taking vertical space.
		if (title==16 || title==17 || title==39) return 0;  // these heading types are not displayed

		int width = this.width;
		
		// Centred start. Width 400 and lineWidth 100 give x 150 in LTR, or 250 in RTL, where x
		// then decreases word by word.
		if (version.bRTL) 
			xAtChangeInDirection = width - (width-lineWidth)/2;
		else
			xAtChangeInDirection = (width-lineWidth)/2;  // centred
		
		if (TextStyle.isIntroParagraph(title)) {  // intro: indent
			xAtChangeInDirection = version.bRTL ? width - TextStyle.getIndent(version, 1, true, mScaleFactor) - indent
					: TextStyle.getIndent(version, 1, true, mScaleFactor) + indent + margin;
		}
		
		x = xAtChangeInDirection;
		
		for (wd=lineStart; wd<=lastWord; ++wd) {
	    			
			if (wd!=lineStart)
				advance = (int)(word.hdrWords[wd].advance * (textStyle.getTitleFontSize(title)*mScaleFactor/18.f));  
			else
				advance = 0;
			
			nbrOverlapping = 0;
			
			if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss && !"HEB".equals(version.version) && !"GNT".equals(version.version)) {
				// count the following words overlapping the same gloss
				for(int j=wd+1; j<word.hdrWords.length; ++j) {
					if(word.hdrWords[j].glossInx<0 && word.hdrWords[j].glossInx>-35 && word.hdrWords[j].directionMark == 0) ++nbrOverlapping;
					else break;
				}
				// While glosses are shown, advance is not applied inside a gloss group.
				advance = 0;
			} 
			
			if (word.hdrWords[wd].directionMark!=0) {
				
				// Consider reverse words options
				
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" setHdrPositions", "found "+(word.hdrWords[wd].directionMark==Word.RTLM?"RTLM":"LTRM")+" direction mark at word "+wd+" of heading", Level.INFO);
					
				if ( (version.bRTL && word.hdrWords[wd].directionMark == Word.LTRM) || (!version.bRTL && word.hdrWords[wd].directionMark == Word.RTLM)) {
					firstWordToChangeDirection = wd;   // direction changes against the language here
					// In RTL the run starts at x plus advance, where the word would otherwise have
					// been placed.
					xAtChangeInDirection = version.bRTL ? advance + x : x;
				}
				else {   // else finished a direction change, so reverse
					if (firstWordToChangeDirection < 0) {
						if (BART.bDebugInfo) BART.debug(BART.class.getName()+" setHdrPositions", "***** found "+(word.hdrWords[wd].directionMark==Word.RTLM?"RTLM":"LTRM")+" direction mark but LTRM must have been in previous line", Level.INFO);
					}
					else {
						if (BART.bDebugInfo) BART.debug(BART.class.getName()+" setHdrPositions", "Calling reverse words 1. x="+(version.bRTL ? advance+x : x)+" xAtChangeInDirection="+xAtChangeInDirection, Level.INFO);
						// Reversal stops at wd-1, so the word carrying the closing mark keeps its
						// x.
						reverseHdrWords(firstWordToChangeDirection, xAtChangeInDirection, word, wd);
						firstWordToChangeDirection = -1;  // no longer waiting for a direction change to reverse
					}
				}
			}
			else {
			
				word.hdrWords[wd].x = (short) (version.bRTL ? x+advance:x);  
				word.hdrWords[wd].y = draw_line;
	    		
				// position the following words overlapping the same gloss
				for(; nbrOverlapping>0; --nbrOverlapping) {
					x += version.bRTL ? -word.hdrWords[wd].wordWidth - lineSpacing + advance : word.hdrWords[wd].wordWidth + lineSpacing;
					++wd;
					advance = (int)(word.hdrWords[wd].advance * (textStyle.getTitleFontSize(title)*mScaleFactor/18.f));
					word.hdrWords[wd].x = (short) (version.bRTL ? x+advance:x);
					word.hdrWords[wd].y = draw_line;
				}
				
				x += version.bRTL ? -word.hdrWords[wd].maxWidth-lineSpacing+advance: word.hdrWords[wd].maxWidth+lineSpacing;
			}
		}  // end of for loop going through words

		// if a direction change is unresolved, do the reversal up to the end of the line
		
		if ( firstWordToChangeDirection >= 0) {
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" setHdrPositions", "Calling reverse words xAtChangeInDirection="+xAtChangeInDirection, Level.INFO);
			reverseHdrWords(firstWordToChangeDirection, xAtChangeInDirection, word, lastWord+1);
			// This stays non-negative after reversing to the end of the line, so a matching mark
			// on a later line of the same heading reverses from that line's first word.
			firstWordToChangeDirection = lastWord+1;
		}
		
		// Interlinear glosses add the height of line style 2 to the title line.
		int height = textStyle.getTitleLineHeight(title);
		if (version.bHasGloss && interDisplay.bDisplayInterlinear && interDisplay.bDisplayGloss && !"HEB".equals(version.version) && !"GNT".equals(version.version)) {
			height += textStyle.getLineHeight(2);
		}
		return height;
	}

	
	/**
	 * Unlike reverseWords, widths use maxWidth and no word is skipped. The parameter hides the
	 * field, which is not changed here.
	 */
	public void reverseHdrWords(int firstWordToChangeDirection, int xAtChangeInDirection, Word word, int wd) {
		// from wd-1 down to firstWordToChangeDirection, reverse the heading words
		
		if (version.bRTL) {
			for (int i=wd-1; i>=firstWordToChangeDirection; --i) {
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseHdrWords", "***** reversing word "+i+" \""+word.hdrWords[i].word+"\"", Level.INFO);
				short xWas = word.hdrWords[i].x;
				word.hdrWords[i].x = (short) xAtChangeInDirection;
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseHdrWords", "x was "+(int)xWas+" now "+xAtChangeInDirection, Level.INFO);
				xAtChangeInDirection -= word.hdrWords[i].maxWidth+interWordSpace;
				if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseHdrWords", "width "+word.hdrWords[i].maxWidth+" x now "+xAtChangeInDirection, Level.INFO);
			}
		}
		else {
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" reverseHdrWords", "RTL stream not handled in LTR", Level.SEVERE);
		}
		
	}
	
	/**
	 * Full justification returns early. Alignment values other than those listed leave the words
	 * unmoved.
	 */
	void justify(int last_wd, int vs, int firstWd, int extra, int alignmt) {
		
		// alignmt: 1 = justify, 10 or 20 = centre, 11 or 21 = right, 19 = left
		// extra is the number of spare pixels at end of this line,
		// last_wd is the index of the last word on the line
		// and vs = verse number of that last word

		int n;
		int m;
		int xB = 0;  // amount to shift words
		int y;
		Word word;

		// If last_wd comes before verse vs, step back to the verse that holds it, stopping at
		// verse 0.
		if (last_wd < firstWd) {
			vs--;
			Verse verse = version.getVerseFromCache(vs);
			while (vs>0 && last_wd < verse.firstWd) {
				// go back until we get to the verse holding last_wd
				vs--;
				verse = version.getVerseFromCache(vs);
			}
		}
		
		Verse verse = version.getVerseFromCache(vs);
		Word lastWd = version.getWordFromCache( last_wd, vs);

		
		if (lastWd.verse != vs) {
			BART.msg(Strings.getString("serious_error","2"));
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify verse "+vs+" wd="+last_wd+" "+ lastWd.word+" doesn't match verse "+lastWd.verse, Level.INFO);
		}
		
		   if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify verse "+vs+" last wd="+last_wd+" \""+lastWd.word+"\" space="+extra+" justification="+alignmt, Level.INFO);
		
		// first find the leftmost word on the line (to get start x to shift)
		
		y = lastWd.y;
		
		// Going back to the left, a word whose y differs from
		// that of the last word on this line belongs to the line above.
		for (n=last_wd-1; n>=0; --n) {
			while( n>0 && (n<verse.firstWd) && (vs > 0)) {
				--vs;
				verse = version.getVerseFromCache(vs);
				// Moving back into an earlier verse adds that verse's height to y, so y stays
				// comparable with the y of the words in that verse.
				y += verseHeight[vs];
			}
			word = version.getWordFromCache( n, vs);

			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify searching for first wd on line vs="+vs+" wd="+n+" "+word.word+" vs="+word.verse+(word.directionMark!=(char)0?" dir mark":"")+" word.y="+word.y+" y="+y, Level.INFO);
			
			
			if (vs!=word.verse && BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "***** Error: verse mismatch in justify vs="+vs+" wd="+last_wd+" "+ word.word+" word.verse="+word.verse, Level.SEVERE);
			
			// Direction marks and words starting with a backslash never end the search, whatever
			// their y.
			if (word.directionMark==(char)0 && !word.word.startsWith("\\") && word.y != y)  // don't treat language font change marker \ as a gap
				break;
			
		}

		// m is the first word on the line
		m = n + 1;
		
		word = version.getWordFromCache( m, vs);

		   if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify found first wd on line vs="+vs+" wd="+m+" "+word.word+" vs="+word.verse+(word.directionMark!=(char)0?" dir mark":"")+" word.y="+word.y+" y="+y, Level.INFO);


		if (alignmt == 1) {
			// to justify, spread the spare pixels (extra) between the words
			
			n = m + 1;
			if (last_wd - n > 0) {
				// Spare pixels are split over the gaps between words and build up, so each word
				// moves by the sum of the gaps before it. With extra 10 and words m to m+3, space
				// is 3, giving shifts of 3 and 6, and the last word takes the rest for a shift of
				// 10.
				int space = extra / (last_wd - n + 1);  // px spacing added between words
				for (; n<last_wd; ++n) {
					
					word = version.getWordFromCache( n, vs);
					
					xB += space;
					extra -= space;

					word.x += version.bRTL ? -xB : xB;

					// if we moved a verse start, adjust its start x
					Verse wdVerse = version.getVerseFromCache(word.verse);
					if(n == wdVerse.firstWd) {
						wdVerse.startX += version.bRTL ? -xB : xB;
						if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify shifting verse "+word.verse+" start by "+xB+" to "+wdVerse.startX, Level.INFO);
					}
				}
			}
			// the last word takes all the remaining space
			word = version.getWordFromCache( last_wd, vs);
			xB += extra;
			Verse wdVerse = version.getVerseFromCache(word.verse);
			
			// if we moved a verse start, adjust its start x
			if(n == wdVerse.firstWd)
				wdVerse.startX += version.bRTL ? -xB : xB;
			word.x += version.bRTL ? -xB : xB;
			
			return;   // all done
		}
			
		// else need to centre, right or left justify 
		
		if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify "+((alignmt==19) ? "left" : 
				(alignmt==20) ? "center" : (alignmt==21) ? "right" : "none")+". First word "+m+" "+word.word+" nbr words="+(last_wd-m+1), Level.INFO);
				
		switch (alignmt) {
		case 10:
		case 20: 
			// The shift is half of extra plus interWordSpace. Extra 20 and space 6 shift by 13, or
			// by -13 in RTL.
			xB = (version.bRTL ? -extra - interWordSpace : extra + interWordSpace) / 2; 
			break;
		case 11:
		case 21: 
			// RTL right alignment and LTR left alignment need no shift.
			xB = version.bRTL ? 0 : extra + interWordSpace; 
			break;
		case 19: 
			xB = version.bRTL ? -extra - interWordSpace : 0; 
			break;
		}  
		
		for(n=m; n<=last_wd; ++n) {
			word = version.getWordFromCache( n, vs);
			if (BART.bDebugInfo) BART.debug(BART.class.getName()+" justify", "justify shifting word "+n+" \""+word.word+"\" by "+xB+" from "+word.x+" to "+(word.x+xB), Level.INFO);
			word.x += xB;

			// if we moved a verse start, adjust its start x
			Verse wdVerse = version.getVerseFromCache(word.verse);
			if(n == wdVerse.firstWd)
				wdVerse.startX += xB;
		}
				
	}
	
	
}
