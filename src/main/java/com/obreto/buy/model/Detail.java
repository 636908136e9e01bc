/*
 * Holds one item's detail record built from parsed data: its kind, text fields, image lists, rich
 * Content blocks and nested product Details. The constructor and the price and link setters
 * normalize input as it arrives. Stored links are therefore trimmed or null, and prices pass
 * through Item.toPrice. toItem reduces a Detail to the lighter Item. The nested Content class
 * turns raw block type numbers and text into display-ready values.
 */
package com.obreto.buy.model;

import com.obreto.buy.config.Config;

import java.util.List;

public class Detail {

	EItemType type;
	String title;
	String image;
	int resId;
	String detailKey;
	String text;
	String price;
	List<String> rollImages;
	List<Content> contents;
	List<Detail> products;
	String linkText;
	String linkUrl;
	boolean baoMing;
	String subTitle;
	String homeLable;
	String link3DUrl;
	
	/**
	 * EItemType.valueOf maps tp, so any number other than 0, 1 or 2 becomes ITEM_UNKNOW. bming
	 * counts as true only when positive, so 0 and negatives both give false. resId is not set here
	 * and stays 0.
	 */
	public Detail(int tp, String tit, String imageUrl, String theDetailKey, String txt, String price, List<String> roll,
			List<Content> ctts, List<Detail> pds,String linktext, String linkurl, int bming,
			String subTitle1,String homeLable1,String link3DUrl1) {
		type=EItemType.valueOf(tp);
		title=tit;
		image=imageUrl;
		detailKey=theDetailKey;
		text=txt;
		this.price=Item.toPrice(price);
		rollImages=roll;
		contents=ctts;
		products=pds;
		linkText=linktext;
		linkUrl=checkLink(linkurl);
		baoMing=bming>0;
		subTitle=subTitle1;
		homeLable=homeLable1;
		link3DUrl=checkLink(link3DUrl1);
	}
	
	public Item toItem()
	{
		// Only the kind, title, image, key, text, price, subtitle and home label carry over.
		// Contents, products, roll images, links and resId are left behind, and an ITEM_UNKNOW
		// type is passed on as -1.
		return new Item( type.toInt(),  title, image,  detailKey,  text,  price,  null, subTitle, homeLable);
	}
	
	/** Trims the link; returns null for empty links or a bare "http://" / "https://". */
	String checkLink(String s)
	{
		String s1=null;
		if(s!=null)
		{
			s=s.trim();
			if(s.length()!=0)
			{
				int ln=s.length();
				if(!(ln==7 && s.equalsIgnoreCase("http://")) && !(ln==8 && s.equalsIgnoreCase("https://")))
				{
					s1=s;
				}
			}
		}
		return s1;
	}
	
	public static class Content
	{
		EDetailType type;
		String content;
		String extra;
		
		/**
		 * Type 6 (IMAGE) sends content through Config.getImageUrl. Other types get every "<br/>"
		 * turned into a newline, so "a<br/>b" becomes "a\nb", and a null content stays null.
		 */
		public Content(int type, String content, String extra) {
			super();
			this.type = EDetailType.valueOf(type);
			if(type==EDetailType.IMAGE.toInt())
			{
				this.content = Config.getImageUrl(content);
			}
			else if(content!=null && content.contains("<br/>"))
			{
				this.content = content.replaceAll("<br/>","\n");
			}
			else
			{
				this.content=content;
			}
			this.extra = extra;
		}

		public EDetailType getType() {
			return type;
		}
		public void setType(EDetailType type) {
			this.type = type;
		}
		public String getContent() {
			return content;
		}
		/**
		 * Stores the value as is; unlike the constructor, it neither resolves image URLs nor
		 * converts line breaks.
		 */
		public void setContent(String content) {
			this.content = content;
		}
		public String getExtra() {
			return extra;
		}
		public void setExtra(String extra) {
			this.extra = extra;
		}
		
	}
	
	public EItemType getType() {
		// Falls back to ITEM_UNKNOW, so callers never see null, even after setType(null).
		return type==null?EItemType.ITEM_UNKNOW:type;
	}

	public void setType(EItemType type) {
		this.type = type;
	}
	public void setRollImages(List<String> rollImages) {
		this.rollImages = rollImages;
	}
	public List<Detail> getProducts() {
		return products;
	}
	public void setProducts(List<Detail> products) {
		this.products = products;
	}
	public List<Content> getContents() {
		return contents;
	}
	public void setContents(List<Content> contents) {
		this.contents = contents;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public String getDetailKey() {
		return detailKey;
	}

	public void setDetailKey(String detailKey) {
		this.detailKey = detailKey;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = Item.toPrice(price);
	}

	public List<String> getRollImages() {
		return rollImages;
	}

	public String getLinkText() {
		return linkText;
	}

	public void setLinkText(String linkText) {
		this.linkText = linkText;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = checkLink(linkUrl);
	}

	public boolean isBaoMing() {
		return baoMing;
	}

	public void setBaoMing(boolean baoMing) {
		this.baoMing = baoMing;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getHomeLable() {
		return homeLable;
	}

	public void setHomeLable(String homeLable) {
		this.homeLable = homeLable;
	}

	public String getLink3DUrl() {
		return link3DUrl;
	}

	public void setLink3DUrl(String link3dUrl) {
		link3DUrl =checkLink( link3dUrl);
	}
	

}
