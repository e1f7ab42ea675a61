/*
 * Packs a ProgramViewController's constructor inputs into the inherited arguments map. It adds the
 * program banner and item under their own keys beside the title controller's entries, and
 * ProgramViewController's one-argument constructor reads them back through the getters below.
 */
package sg.vallavio.views.controllers.program;

import android.graphics.drawable.Drawable;
import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

public class ProgramViewControllerArguments extends TitleViewControllerArguments {
	public static final String PROGRAM_BANNER = "prog_banner";
	public static final String PROGRAM_ITEM = "prog_item";
	
	public ProgramViewControllerArguments() {
		// All values start null and auto-update starts off.
		this(null,null,null,false,null,null,null);
	}
	
	public ProgramViewControllerArguments(RadioactiveActivity _activity,
			View _controllerView,
			IRadioactiveViewListener _listener, boolean _bAutoUpdateCommonUI,
			TitleBar _title, Drawable _progBanner, ProgramItem _progItem) {
		super(_activity, _controllerView, _listener, _bAutoUpdateCommonUI,
				_title);

		this.arguments.put(PROGRAM_BANNER,_progBanner);
		this.arguments.put(PROGRAM_ITEM,_progItem);
	}
	
	public Drawable getProgramBanner(){
		// The casts expect a Drawable and a ProgramItem under these keys, and a null entry comes
		// back as null.
		return (Drawable)this.arguments.get(PROGRAM_BANNER);
	}
	
	public ProgramItem getProgramItem(){
		return (ProgramItem)this.arguments.get(PROGRAM_ITEM);
	}
}
