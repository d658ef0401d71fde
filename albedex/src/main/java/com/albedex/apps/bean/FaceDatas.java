/*
 * Holds a fixed table of bracketed emoticon names, such as "[哈哈]", paired by index with mipmap
 * icon names. A static block builds one Face per pair, and the other methods read from that list.
 * The methods page through the faces for a picker, look faces up by position or name, and turn
 * message text into a SpannableString. In that result, each known token is drawn as its icon.
 */
package com.albedex.apps.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情辅助类
 */
public class FaceDatas {
	// 表情页的标识
	public static final String PAGE = "page";

	// 每一页所显示表情的个数
	public static final int PAGESIZE = 20;

	// 表情名称
	private static String[] texts = { "[呵呵]", "[嘻嘻]", "[哈哈]", "[可爱]",
			"[可怜]", "[挖鼻屎]", "[吃惊]", "[害羞]", "[挤眼]", "[闭嘴]", "[鄙视]",
			"[爱你]", "[泪]", "[偷笑]", "[亲亲]", "[生病]", "[太开心]", "[懒得理你]",
			"[右哼哼]", "[左哼哼]", "[嘘]", "[衰]", "[委屈]", "[吐]", "[打哈气]",
			"[抱抱]", "[怒]", "[疑问]", "[馋嘴]", "[拜拜]", "[思考]", "[汗]", "[困]",
			"[睡觉]", "[钱]", "[失望]", "[酷]", "[花心]", "[哼]", "[鼓掌]", "[晕]",
			"[悲伤]", "[抓狂]", "[黑线]", "[阴险]", "[怒骂]", "[互粉]", "[心]",
			"[伤心]", "[猪头]", "[熊猫]", "[兔子]", "[ok]", "[耶]", "[good]",
			"[不要]", "[赞]", "[来]", "[弱]", "[草泥马]", "[神马]", "[囧]",
			"[浮云]", "[给力]", "[围观]", "[威武]", "[奥特曼]", "[蜡烛]", "[礼物]",
			"[钟]", "[话筒]", "[蛋糕]", "[最右]", "[肥皂]", "[泪流满面]", "[江南style]",
			"[偷乐]", "[得意地笑]", "[doge]", "[喵喵]", "[笑cry]", "[xkl转圈]",
			"[lt切克闹]", "[din推撞]", "[炸鸡和啤酒]", "[加油啊]", "[西瓜]",
			"[足球]", "[老妈我爱你]", "[母亲节]", "[有钱]", "[随手拍]", "[拍照]",
			"[地球一小时]", "[国旗]", "[许愿]", "[风扇]", "[雪]", "[马上有对象]",
			"[马到成功]" };

	// 表情图标
	private static String[] icons = { "smilea_thumb", "tootha_thumb",
			"laugh", "tza_thumb", "kl_thumb", "kbsa_thumb", "cj_thumb",
			"shamea_thumb", "zy_thumb", "bz_thumb", "bs2_thumb", "lovea_thumb",
			"sada_thumb", "heia_thumb", "qq_thumb", "sb_thumb", "mb_thumb",
			"ldln_thumb", "yhh_thumb", "zhh_thumb", "x_thumb", "cry",
			"wq_thumb", "t_thumb", "k_thumb", "bba_thumb", "angrya_thumb",
			"yw_thumb", "cza_thumb", "byebye_thumb", "sk_thumb",
			"sweata_thumb", "sleepya_thumb", "sleepa_thumb", "money_thumb",
			"sw_thumb", "cool_thumb", "hsa_thumb", "hatea_thumb", "gza_thumb",
			"dizzya_thumb", "bs_thumb", "crazya_thumb", "h_thumb", "yx_thumb",
			"nm_thumb", "hufen_thumb", "hearta_thumb", "unheart", "pig",
			"panda_thumb", "rabbit_thumb", "ok_thumb", "ye_thumb", "good_thumb",
			"no_thumb", "z2_thumb", "come_thumb", "sad_thumb", "shenshou_thumb",
			"horse2_thumb", "j_thumb", "fuyun_thumb", "geili_thumb",
			"wg_thumb", "vw_thumb", "otm_thumb", "lazu_thumb", "liwu_thumb",
			"clock_thumb", "m_thumb", "cake", "lxhzuiyou_thumb", "soap_thumb",
			"lxhtongku_thumb", "gangnamstyle_thumb", "lxhtouxiao_thumb",
			"lxhdeyidixiao_thumb", "doge_thumb", "mm_thumb", "xiaoku_thumb",
			"xklzhuanquan_thumb", "ltqiekenao_thumb", "dintuizhuang_thumb",
			"zhaji_thumb", "lxhjiayou_thumb", "watermelon", "football",
			"mothersday_thumb", "carnation_thumb", "youqian_thumb",
			"suishoupai2014_thumb", "lxhpaizhao_thumb", "earth1r_thumb",
			"flag_thumb", "lxhxuyuan_thumb", "fan", "snow_thumb",
			"mashangyouduixiang_thumb", "madaochenggong_thumb" };

	// 表情数据集合
	private static List<Face> faces = new ArrayList<Face>();

	// 初始化表情数据
	static {
		// Walks texts, so icons must be at least as long as texts; each Face gets its array index
		// as its id.
		for (int i = 0; i < texts.length; i++) {
			Face face = new Face(i, texts[i], icons[i]);
			faces.add(face);
		}
	}

	// 获取表情页数
	public static int getPage() {
		// Integer division drops a partial last page; for example, 45 icons give 2 pages, and the
		// last 5 icons are never shown by paging.
		return icons.length / PAGESIZE;
	}

	/**
	 * 根据页码获取表情
	 * 
	 * @param page
	 * @return
	 */
	public static List<Face> getDataByPage(int page) {
		List<Face> list = new ArrayList<Face>();
		if (faces.size() > 0) {
			// Pages are 1-based: page 1 covers indices 0–19 and page 2 covers 20–39. A page past
			// the last full one, or page 0, gives an index out of range, and faces.get throws.
			for (int i = page * PAGESIZE - PAGESIZE; i < page * PAGESIZE; i++) {
				list.add(faces.get(i));
			}
		}

		return list;
	}

	/**
	 * 根据表情位置获取表情对象
	 * 
	 * @param position
	 * @return
	 */
	public static Face getFaceByPosition(int position) {
		return faces.get(position);
	}

	// 根据表情名称获取表情Face对象
	public static Face getFaceByText(String text) {
		// The match is exact and includes the brackets. It returns null when nothing matches and
		// throws if text is null.
		for (int i = 0; i < texts.length; i++) {
			if (text.equals(texts[i])) {
				return faces.get(i);
			}
		}
		return null;
	}

	/**
	 * 根据文本来获取着色文本的实例
	 * 
	 * @param context
	 * @param text
	 * @return
	 */
	public static SpannableString getSpannableStringByText(Context context,
			String text) {
		// Null or empty input returns null, not an empty SpannableString.
		if (!TextUtils.isEmpty(text)) {
			// 正则匹配出现了表情名称的文本信息
			Pattern p = Pattern.compile("\\[(.*?)\\]");
			Matcher m = p.matcher(text);
			List<String> tempFaceTexts = new ArrayList<String>();
			while (m.find()) {
				tempFaceTexts.add(m.group(0));
			}

			SpannableString spannableString = new SpannableString(text);
			for (int i = 0; i < tempFaceTexts.size(); i++) {
				for (int j = 0; j < faces.size(); j++) {
					String faceText = tempFaceTexts.get(i);
					// Bracketed tokens that name no face, such as "[abc]", never match here and
					// stay as plain text.
					if (faces.get(j).getText().equals(faceText)) {
						Face face = getFaceByText(faceText);
						// indexOf finds the first unmasked occurrence. This works because each
						// handled token is overwritten below.
						int start = text.indexOf(faceText);
						int resId = context.getResources()
								.getIdentifier(face.getIcon(), "mipmap", context.getPackageName());
						
						Drawable drawable = context.getResources()
								.getDrawable(resId);

						// Sets the icon's drawing size to 56×56 pixels, whatever the size of the
						// source image.
						drawable.setBounds(0, 0, 56, 56);
						ImageSpan span = new ImageSpan(drawable,
								ImageSpan.ALIGN_BASELINE);
						spannableString.setSpan(span, start, start
								+ faceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// 将已处理的表情替换为占位符，以便查找下一个相同表情的位置
						String tempText = text;
						// Each handled token is replaced with underscores of the same length, so
						// offsets still line up with spannableString. For "[哈哈]x[哈哈]", text
						// becomes "____x[哈哈]", and the second token is found at index 5.
						text = tempText.substring(0, start);
						for (int k = 0; k < faceText.length(); k++) {
							text += "_";
						}
						text += tempText.substring(start + faceText.length(),
								tempText.length());

					}
				}
			}
			return spannableString;
		}
		return null;
	}

	/**
	 * 表情实体类
	 * 
	 */
	public static class Face {
		private int id;
		private String text;
		private String icon;

		public Face(int id, String text, String icon) {
			super();
			this.id = id;
			this.text = text;
			this.icon = icon;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

	}

}
