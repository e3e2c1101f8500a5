package lksd.BART;

/**
 * <pre>
 *
 * Each version has its own set of interlinear display bits that are saved in a Map.
 * A static InterDisplay object (dummyInterDisplay) is returned for any version that has
 * no entry in the Map yet - this avoids nulls.  The ensureValidInterDisplay method creates
 * and stores a real InterDisplay object for a version.  The dummy object is set such that
 * bDisplayInterlinear is true.
 */
public class InterDisplay {
	/**
	 * Shared by every version without a map entry. Changing its fields changes them for all those
	 * versions.
	 */
	private static InterDisplay dummyInterDisplay = new InterDisplay( true );
	
    public		boolean	bDisplayBorder;
	public		boolean	bDisplayIntroductions;			
	public		boolean bDisplayParagraphs;
	public		boolean bDisplayJustify;

	public		boolean bDisplayInterlinear;	
	public		boolean bDisplayGloss;						// interlinear stuff
	public		boolean bDisplayStrongs; 
	public		boolean bDisplayParse; 
	public		boolean bDisplayTranslit; 
	public		boolean bDisplayWordRoot; 

	public	InterDisplay( boolean bInit ) {
		bDisplayBorder = bInit;
		bDisplayIntroductions = bInit;
		bDisplayParagraphs = bInit;
		// Justify starts off regardless of bInit.
		bDisplayJustify = false;
		bDisplayInterlinear = bInit;
		bDisplayGloss = bInit;
		bDisplayTranslit = bInit;
		bDisplayStrongs = bInit;
		bDisplayParse = bInit;
		bDisplayWordRoot = bInit;
	}
	
	public static	InterDisplay getInterDisplay( String version ) {
        if ( BART.interDisplayMap.containsKey( version ) ) return BART.interDisplayMap.get( version );
        return dummyInterDisplay;  // return the shared dummy with the default settings
	}

	/**
	 * Returns the stored settings for the version, creating and storing them on first call.
	 */
	public static	InterDisplay ensureValidInterDisplay( Version version ) {
        if ( BART.interDisplayMap.containsKey( version.version ) ) return BART.interDisplayMap.get( version.version );
        InterDisplay interDisplay = new InterDisplay( true );
        // Stored before the adjustments below. Because it is the same object, the map entry gets
        // them too.
        BART.interDisplayMap.put( version.version, interDisplay );
        // now make any adjustments required to the InterDisplay
        if ( ! version.bFullParsing ) {
    		interDisplay.bDisplayInterlinear = false;
    		interDisplay.bDisplayTranslit = false;
    		interDisplay.bDisplayStrongs = false;
    		interDisplay.bDisplayParse = false;
    		interDisplay.bDisplayWordRoot = false;
        	// Without full parsing, gloss stays on only when the version has glosses.
        	if ( ! version.bHasGloss ) {
        		interDisplay.bDisplayGloss = false;
        	}
        }
        return interDisplay;
	}
	
}
