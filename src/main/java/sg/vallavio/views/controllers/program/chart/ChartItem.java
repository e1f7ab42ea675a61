/*
 * Extends ProgramItem with the ChartInfo of one chart entry. The constructor passes its arguments
 * through to ProgramItem, with null in the seventh position, and stores the ChartInfo.
 */
package sg.vallavio.views.controllers.program.chart;

import java.util.List;

import sg.vallavio.views.controllers.program.ProgramItem;

public class ChartItem extends ProgramItem {
	public final ChartInfo chartInfo;
	
	public ChartItem(String _id, List<int[]> _showtimes, String _description,
			String _subtitle, String _url_logo_small, String _url_logo, 
			 Template _template, String _extra_info, Object _extras, ChartInfo _chartInfo) {
		super(_id, _showtimes, _description, _subtitle, _url_logo_small, _url_logo,
				null,  _template, _extra_info, _extras);
		chartInfo = _chartInfo;
	}

}
