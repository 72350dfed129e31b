/*
 * Turns Chinese characters into toneless lowercase pinyin through pinyin4j and uses that spelling
 * to order list items. One shared instance holds a single output format, configured once in the
 * private constructor. getSpelling converts a word character by character, and compare builds the
 * sort order on top of it.
 */
package com.elbevo.ccwk.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（小写、不带声调），其它字符原样保留；拼音由pinyin4j给出
 */
public class CharacterParser {

	private static CharacterParser characterParser = new CharacterParser();

	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return characterParser;
	}

	/**
	 * 把一个词转成拼音，例如"奥迪"转成"aodi"
	 */
	public String getSpelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		// A null chs throws here.
		for (char c : chs.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyins != null && pinyins.length > 0) {
				// A character with several readings keeps only the first. Characters with no
				// pinyin, such as Latin letters or digits, give a null array and are appended
				// unchanged.
				buffer.append(pinyins[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * 按拼音排序：先比首字母（#排在最后），首字母相同再比整个拼音
	 */
	public int compare(String catalog1, String name1, String catalog2, String name2) {
		// Equal catalogs fall back to plain String order of the two spellings, so getSpelling runs
		// twice per call. A null catalog1 throws.
		if (catalog1.equals(catalog2)) {
			return getSpelling(name1).compareTo(getSpelling(name2));
		}
		// Example: catalogs "#" and "A" return 1 here, so # sorts after every letter. "A" and "#"
		// return -1 at the next check.
		if (catalog1.equals("#")) {
			return 1;
		}
		if (catalog2.equals("#")) {
			return -1;
		}
		return catalog1.compareTo(catalog2);
	}
}
