/*
 * Holds the settings a title bar is drawn from: a text title, an image id for the title, image ids
 * for the close and refresh buttons, and two bit masks that choose what to show.
 * TitleViewController reads these through the getters each time it fills the bar, and the setters
 * change a bar in place. clone() copies every field into a new instance, so a shared bar can be
 * adjusted without touching the original.
 */
package sg.vallavio.views.controllers.title;

public class TitleBar
{
	/**
	 * Display flags are separate bits meant to be OR-ed, e.g. DISPLAY_TEXT|DISPLAY_IMAGE_FROM_RES
	 * = 0x03 shows both the label and a themed image.
	 */
	public static byte DISPLAY_TEXT 				= 0x01;
	public static byte DISPLAY_IMAGE_FROM_RES		= 0x02;
	public static byte DISPLAY_IMAGE_FROM_CACHE		= 0x04;
	
	/**
	 * Button flags are bits too: 0x001 and 0x002 are 1 and 2, so CLOSE|REFRESH = 3 shows both
	 * buttons, while NONE (0) shows neither.
	 */
	public static byte BUTTON_FUNC_NONE 			= 0x00;
	public static byte BUTTON_FUNC_CLOSE 			= 0x001;
	public static byte BUTTON_FUNC_REFRESH			= 0x002;
	
	private String title;
	private String titleImageId;
	private String closeImageId;
	private String refreshImageId;
	private byte displayType;
	private byte btnFunc;
	
	public TitleBar(String _title,
					String _titleImageId,
					String _closeImageId,
					String _refreshImageId,
					byte _displayType,
					byte _btnFunc)
	{
		this.title = _title;
		this.titleImageId = _titleImageId;
		this.closeImageId = _closeImageId;
		this.refreshImageId = _refreshImageId;
		this.displayType = _displayType;
		this.btnFunc = _btnFunc;
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String _title)
	{
		this.title = _title;
	}

	public String getTitleImageId()
	{
		return this.titleImageId;
	}
	
	public void setTitleImageId(String _imageId)
	{
		this.titleImageId = _imageId;
	}
	
	public String getButtonCloseImageId()
	{
		return this.closeImageId;
	}
	
	public void setButtonCloseImageId(String _imageId)
	{
		this.closeImageId = _imageId;
	}
	public String getButtonRefreshImageId()
	{
		return this.refreshImageId;
	}
	
	public void setButtonRefreshImageId(String _imageId)
	{
		this.refreshImageId = _imageId;
	}
	
	public byte getDisplayType()
	{
		return this.displayType;
	}
	
	public void setDisplayType(byte _type)
	{
		this.displayType = _type;
	}
	
	public byte getButtonFunction()
	{
		return this.btnFunc;
	}
	
	public void setButtonFunction(byte _btnFunc)
	{
		this.btnFunc = _btnFunc;
	}
	
	@Override
	public TitleBar clone()
	{
		return new TitleBar(this.title, 
							this.titleImageId, 
							this.closeImageId, 
							this.refreshImageId, 
							this.displayType, 
							this.btnFunc);
	}
}
