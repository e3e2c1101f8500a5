package lksd.BART;

/**
 * One entry of the version's "<version>AlphabeticTitles" list: where the title's heading words
 * start and the index of the verse the title belongs to.
 */
public class HeadingVerse {
	int ptr;		// start of the title's heading words
	int verseNbr;	// verse index in the version
}
