package com.fenritec.vwl2;

/**
 * One entry of DbHelper.getCardGroups: the due cards (allCardsCount), all cards (count), or the
 * cards known success times (count).
 */
public class CardGroups {

	public int allCardsCount;
	public int count;
	/**
	 * Read only from row 2 on in SelectCards2.
	 */
	public int success;
}
