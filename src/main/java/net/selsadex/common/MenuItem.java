/*
 * Holds one menu entry, fixed at construction: an id, a list position, an image id, a link, and a
 * byte of flags that says where the entry's image comes from.
 */
package net.selsadex.common;

public class MenuItem {
	/**
	 * The flags are separate bits (2 and 4), so one byte can carry either or both; MenuListAdapter
	 * tests each with a bitwise AND.
	 */
	public static byte DISPLAY_IMAGE_FROM_RES = 2;
	public static byte DISPLAY_IMAGE_FROM_CACHE = 4;
	
	private String id;
	private int position;
	private String imageId;
	private byte imageRes;
	private String link;
	
	public MenuItem(String _id, int _position, String _imageId, byte _imageRes, String _link) {
		this.id       = _id;
		this.position = _position;
		this.imageId  = _imageId;
		this.imageRes = _imageRes;
		this.link     = _link;
	}
	
	public String getId(){
		return this.id;
	}
	
	public int getPosition(){
		return this.position;
	}
	
	public String getImageId(){
		return this.imageId;
	}
	
	public byte getImageResType(){
		return this.imageRes;
	}
	
	public String getLink(){
		return this.link;
	}
}
