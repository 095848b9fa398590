/*
 * Maps chat emotion names to drawable resource ids, and numeric indexes back to names; both tables
 * are built once in static initializers when the class loads. The images array holds 110 drawables
 * in index order. The first static block keys each name to images[i], and the second stores that
 * same name under the integer i, so getString(i) followed by getId gives images[i]. Callers use
 * getId to render a named emotion and getString to turn a position into its name. No method here
 * changes either table after loading.
 */
package net.alvolia.meetyou.utils;

import android.util.SparseArray;

import java.util.HashMap;

import net.alvolia.meetyou.R;

public class TiEmotionMap {
	/**
	 * Drawable ids in display order, 110 entries at indexes 0 to 109. Index i here must match
	 * index i in both static blocks below, so inserting or reordering a drawable means shifting
	 * every later entry in both tables. The array is public and final, so the reference is fixed,
	 * but any caller can still reassign its elements.
	 */
	public final static Integer[] images = {

	R.drawable.emotion0001, R.drawable.emotion0002, R.drawable.emotion0003,
			R.drawable.emotion0004, R.drawable.emotion0005,
			R.drawable.emotion0006, R.drawable.emotion0007,
			R.drawable.emotion0008, R.drawable.emotion0009,
			R.drawable.emotion0010, R.drawable.emotion0011,
			R.drawable.emotion0012, R.drawable.emotion0013,
			R.drawable.emotion0014, R.drawable.emotion0015,
			R.drawable.emotion0016, R.drawable.emotion0017,
			R.drawable.emotion0018, R.drawable.emotion0019,
			R.drawable.emotion0020, R.drawable.emotion0021,
			R.drawable.emotion0022, R.drawable.emotion0023,
			R.drawable.emotion0024, R.drawable.emotion0025,
			R.drawable.emotion0026, R.drawable.emotion0027,
			R.drawable.emotion0028, R.drawable.emotion0029,
			R.drawable.emotion0030, R.drawable.emotion0031,
			R.drawable.emotion0032, R.drawable.emotion0033,
			R.drawable.emotion0034, R.drawable.emotion0035,
			R.drawable.emotion0036, R.drawable.emotion0037,
			R.drawable.emotion0038, R.drawable.emotion0039,
			R.drawable.emotion0040, R.drawable.emotion0041,
			R.drawable.emotion0042, R.drawable.emotion0043,
			R.drawable.emotion0044, R.drawable.emotion0045,
			R.drawable.emotion0046, R.drawable.emotion0047,
			R.drawable.emotion0048, R.drawable.emotion0049,
			R.drawable.emotion0050, R.drawable.emotion0051,
			R.drawable.emotion0052, R.drawable.emotion0053,
			R.drawable.emotion0054, R.drawable.emotion0055,
			R.drawable.emotion0056, R.drawable.emotion0057,
			R.drawable.emotion0058, R.drawable.emotion0059,
			R.drawable.emotion0060, R.drawable.emotion0061,
			R.drawable.emotion0062, R.drawable.emotion0063,
			R.drawable.emotion0064, R.drawable.emotion0065,
			R.drawable.emotion0066, R.drawable.emotion0067,
			R.drawable.emotion0068, R.drawable.emotion0069,
			R.drawable.emotion0070, R.drawable.emotion0071,
			R.drawable.emotion0072, R.drawable.emotion0073,
			R.drawable.emotion0074, R.drawable.emotion0075,
			R.drawable.emotion0076, R.drawable.emotion0077,
			R.drawable.emotion0078, R.drawable.emotion0079,
			R.drawable.emotion0080, R.drawable.emotion0081,
			R.drawable.emotion0082, R.drawable.emotion0083,
			R.drawable.emotion0084, R.drawable.emotion0085,
			R.drawable.emotion0086, R.drawable.emotion0087,
			R.drawable.emotion0088, R.drawable.emotion0089,
			R.drawable.emotion0090, R.drawable.emotion0091,
			R.drawable.emotion0092, R.drawable.emotion0093,
			R.drawable.emotion0094, R.drawable.emotion0095,
			R.drawable.emotion0096, R.drawable.emotion0097,
			R.drawable.emotion0098, R.drawable.emotion0099,
			R.drawable.emotion0100, R.drawable.emotion0101,
			R.drawable.emotion0102, R.drawable.emotion0103,
			R.drawable.emotion0104, R.drawable.emotion0105,
			R.drawable.emotion0106, R.drawable.emotion0107,
			R.drawable.emotion0108, R.drawable.emotion0109,
			R.drawable.emotion0110, };

	/**
	 * Name-to-drawable lookup read by getId. Keys are exact strings, so matching is sensitive to
	 * case and symbols, and a repeated name would silently overwrite the earlier entry.
	 */
	private static HashMap<String, Integer> map = new HashMap<String, Integer>();
	
	/**
	 * Index-to-name lookup read by getString. SparseArray keys ints without boxing, and indexes 0
	 * to 109 mirror the positions in images.
	 */
	private static SparseArray<String> emotionNames = new SparseArray<String>();

	static {
		// This block must stay below the images declaration, because static initializers run in
		// textual order and this block reads the array.
		map.put("微笑", images[0]);
		map.put("大笑", images[1]);
		map.put("憨笑", images[2]);
		map.put("傻笑", images[3]);
		map.put("坏笑", images[4]);
		map.put("冷笑", images[5]);
		map.put("狞笑", images[6]);
		map.put("苦笑", images[7]);
		map.put("强笑", images[8]);
		map.put("嘲笑", images[9]);
		map.put("挤眼", images[10]);
		map.put("得意", images[11]);
		map.put("美了", images[12]);
		map.put("抱抱", images[13]);
		map.put("讨好", images[14]);
		map.put("调皮", images[15]);
		map.put("可爱", images[16]);
		map.put("耀眼", images[17]);
		map.put("兴奋", images[18]);
		map.put("鬼脸", images[19]);
		map.put("咧嘴", images[20]);
		map.put("无奈", images[21]);
		map.put("好奇", images[22]);
		map.put("怀疑", images[23]);
		map.put("呆呆", images[24]);
		// The tilde is part of the key, so lookups must include it exactly.
		map.put("哼~", images[25]);
		map.put("不开心", images[26]);
		map.put("可怜", images[27]);
		map.put("痛苦", images[28]);
		map.put("想哭", images[29]);
		map.put("委屈", images[30]);
		map.put("憋屈", images[31]);
		map.put("流泪", images[32]);
		map.put("大哭", images[33]);
		map.put("生气", images[34]);
		map.put("咒骂", images[35]);
		map.put("不满", images[36]);
		map.put("发火", images[37]);
		map.put("暴躁", images[38]);
		map.put("狂暴", images[39]);
		map.put("吃惊", images[40]);
		map.put("惊讶", images[41]);
		map.put("惊喜", images[42]);
		map.put("惊奇", images[43]);
		map.put("惊呆", images[44]);
		map.put("惊恐", images[45]);
		map.put("震惊", images[46]);
		map.put("不服", images[47]);
		map.put("不忿", images[48]);
		map.put("挑衅", images[49]);
		map.put("呸呸", images[50]);
		map.put("藐视", images[51]);
		map.put("作呕", images[52]);
		map.put("呕吐", images[53]);
		map.put("嫌弃", images[54]);
		map.put("吓人", images[55]);
		map.put("害怕", images[56]);
		map.put("崩溃", images[57]);
		// ASCII keys such as this one are matched case-sensitively, so lowercase text will not
		// find it.
		map.put("OMG", images[58]);
		map.put("捂脸", images[59]);
		map.put("色色", images[60]);
		map.put("花痴", images[61]);
		map.put("飞吻", images[62]);
		map.put("亲亲", images[63]);
		// Names can be three or four characters long, as here; lookups compare the whole string,
		// not a prefix.
		map.put("献爱心", images[64]);
		map.put("送玫瑰", images[65]);
		map.put("美丽", images[66]);
		map.put("嘘~", images[67]);
		map.put("晕了", images[68]);
		map.put("困了", images[69]);
		map.put("闭嘴", images[70]);
		map.put("害羞", images[71]);
		map.put("祈祷", images[72]);
		map.put("再见", images[73]);
		map.put("无辜", images[74]);
		map.put("吃东西", images[75]);
		map.put("打哈气", images[76]);
		map.put("乌眼青", images[77]);
		map.put("累成狗", images[78]);
		map.put("大咖", images[79]);
		map.put("偷笑", images[80]);
		map.put("鄙视", images[81]);
		map.put("难受", images[82]);
		map.put("尴尬", images[83]);
		map.put("傲慢", images[84]);
		map.put("擦汗", images[85]);
		map.put("讥讽", images[86]);
		map.put("疑惑", images[87]);
		map.put("白眼", images[88]);
		map.put("胜利", images[89]);
		map.put("熟睡", images[90]);
		map.put("饥饿", images[91]);
		map.put("NO", images[92]);
		map.put("OK", images[93]);
		map.put("勾引", images[94]);
		map.put("奋斗", images[95]);
		map.put("加油", images[96]);
		map.put("投降", images[97]);
		map.put("早安", images[98]);
		map.put("晚安", images[99]);
		// Indexes from 100 on follow the same pairing: images[100] is the 0101 drawable, because
		// the array counts from 0 while the drawable numbers start at 0001.
		map.put("红包", images[100]);
		map.put("心碎", images[101]);
		map.put("玫瑰凋谢", images[102]);
		map.put("握手", images[103]);
		map.put("鼓掌", images[104]);
		map.put("点赞", images[105]);
		map.put("差劲", images[106]);
		map.put("运动", images[107]);
		map.put("咖啡", images[108]);
		// Last entry, at index 109, uses the final array slot; adding a drawable needs a new put
		// here and a matching emotionNames entry.
		map.put("菜刀", images[109]);
	}
	
	static {
		// Each index here equals the images position used for the same name in the block above, so
		// 0 pairs with images[0]; keep the two blocks in step when editing.
		emotionNames.put(0, "微笑");
		emotionNames.put(1, "大笑");
		emotionNames.put(2, "憨笑");
		emotionNames.put(3, "傻笑");
		emotionNames.put(4, "坏笑");
		emotionNames.put(5, "冷笑");
		emotionNames.put(6, "狞笑");
		emotionNames.put(7, "苦笑");
		emotionNames.put(8, "强笑");
		emotionNames.put(9, "嘲笑");
		emotionNames.put(10, "挤眼");
		emotionNames.put(11, "得意");
		emotionNames.put(12, "美了");
		emotionNames.put(13, "抱抱");
		emotionNames.put(14, "讨好");
		emotionNames.put(15, "调皮");
		emotionNames.put(16, "可爱");
		emotionNames.put(17, "耀眼");
		emotionNames.put(18, "兴奋");
		emotionNames.put(19, "鬼脸");
		emotionNames.put(20, "咧嘴");
		emotionNames.put(21, "无奈");
		emotionNames.put(22, "好奇");
		emotionNames.put(23, "怀疑");
		emotionNames.put(24, "呆呆");
		emotionNames.put(25, "哼~");
		emotionNames.put(26, "不开心");
		emotionNames.put(27, "可怜");
		emotionNames.put(28, "痛苦");
		emotionNames.put(29, "想哭");
		emotionNames.put(30, "委屈");
		emotionNames.put(31, "憋屈");
		emotionNames.put(32, "流泪");
		emotionNames.put(33, "大哭");
		emotionNames.put(34, "生气");
		emotionNames.put(35, "咒骂");
		emotionNames.put(36, "不满");
		emotionNames.put(37, "发火");
		emotionNames.put(38, "暴躁");
		emotionNames.put(39, "狂暴");
		emotionNames.put(40, "吃惊");
		emotionNames.put(41, "惊讶");
		emotionNames.put(42, "惊喜");
		emotionNames.put(43, "惊奇");
		emotionNames.put(44, "惊呆");
		emotionNames.put(45, "惊恐");
		emotionNames.put(46, "震惊");
		emotionNames.put(47, "不服");
		emotionNames.put(48, "不忿");
		emotionNames.put(49, "挑衅");
		emotionNames.put(50, "呸呸");
		emotionNames.put(51, "藐视");
		emotionNames.put(52, "作呕");
		emotionNames.put(53, "呕吐");
		emotionNames.put(54, "嫌弃");
		emotionNames.put(55, "吓人");
		emotionNames.put(56, "害怕");
		emotionNames.put(57, "崩溃");
		emotionNames.put(58, "OMG");
		emotionNames.put(59, "捂脸");
		emotionNames.put(60, "色色");
		emotionNames.put(61, "花痴");
		emotionNames.put(62, "飞吻");
		emotionNames.put(63, "亲亲");
		emotionNames.put(64, "献爱心");
		emotionNames.put(65, "送玫瑰");
		emotionNames.put(66, "美丽");
		emotionNames.put(67, "嘘~");
		emotionNames.put(68, "晕了");
		emotionNames.put(69, "困了");
		emotionNames.put(70, "闭嘴");
		emotionNames.put(71, "害羞");
		emotionNames.put(72, "祈祷");
		emotionNames.put(73, "再见");
		emotionNames.put(74, "无辜");
		emotionNames.put(75, "吃东西");
		emotionNames.put(76, "打哈气");
		emotionNames.put(77, "乌眼青");
		emotionNames.put(78, "累成狗");
		emotionNames.put(79, "大咖");
		emotionNames.put(80, "偷笑");
		emotionNames.put(81, "鄙视");
		emotionNames.put(82, "难受");
		emotionNames.put(83, "尴尬");
		emotionNames.put(84, "傲慢");
		emotionNames.put(85, "擦汗");
		emotionNames.put(86, "讥讽");
		emotionNames.put(87, "疑惑");
		emotionNames.put(88, "白眼");
		emotionNames.put(89, "胜利");
		emotionNames.put(90, "熟睡");
		emotionNames.put(91, "饥饿");
		emotionNames.put(92, "NO");
		emotionNames.put(93, "OK");
		emotionNames.put(94, "勾引");
		emotionNames.put(95, "奋斗");
		emotionNames.put(96, "加油");
		emotionNames.put(97, "投降");
		emotionNames.put(98, "早安");
		emotionNames.put(99, "晚安");
		emotionNames.put(100, "红包");
		emotionNames.put(101, "心碎");
		emotionNames.put(102, "玫瑰凋谢");
		emotionNames.put(103, "握手");
		emotionNames.put(104, "鼓掌");
		emotionNames.put(105, "点赞");
		emotionNames.put(106, "差劲");
		emotionNames.put(107, "运动");
		emotionNames.put(108, "咖啡");
		// The highest index is 109, so getString returns null for anything from 110 up or below 0.
		emotionNames.put(109, "菜刀");
		
	}

	/**
	 * 获取表情id
	 */
	public static Integer getId(String key) {
		// Returns the boxed drawable id, or null when the name is not a key; HashMap also accepts
		// a null key and returns null for it. For example, getId(getString(1)) yields images[1].
		return map.get(key);
	}
	
	/**
	 * 获取表情名
	 */
	public static String getString(Integer key) {
		// The Integer argument is unboxed for SparseArray.get, so passing null throws
		// NullPointerException; an index with no entry returns null instead.
		return emotionNames.get(key);
	}

}
