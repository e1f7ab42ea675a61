/*
 * Base for screens that show a titled grid of items and open a subclass-supplied controller when a
 * cell is tapped. Subclasses fill the items list and then call onDataSetChanged. That call pushes
 * a snapshot array into the adapter and rebuilds a map from each item's image URL to its index.
 * When the controller is registered with the service, a successful download of a mapped URL
 * redraws the grid so the cached image appears.
 */
package sg.vallavio.views.controllers.common.grid;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public abstract class GridViewController extends TitleViewController {
    final GridViewAdapter adapter;
    protected final ArrayList<GridViewItem> items;
    /**
     * Holds the image URLs of the last snapshot. With duplicate URLs the later index wins: URLs a,
     * b, a map a to 2 and b to 1.
     */
    private final HashMap<String, Integer> itemsUrls;
    protected final GridView view_grid;
    
    public GridViewController(RadioactiveActivity activity, IRadioactiveViewListener _listener, TitleBar _title, int grid_layout, int grid_item_layout, Drawable grid_item_defaultIcon, Drawable grid_item_noIcon, String _controllerId, boolean registerServiceConnection) {
        super(
                activity,
                LayoutInflater.from(activity).inflate(grid_layout, null),
                _listener,
                false,
                _title
        );
        
        itemsUrls = new HashMap<String, Integer>();
        items = new ArrayList<GridViewItem>();
        controllerId = _controllerId;
        
        view_grid = (GridView)findViewById(RadioactiveApp.shared.getViewIdForName("grid__content"));
        
        view_grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Reads the adapter's snapshot, not the items list, so the tapped item matches
                // what is drawn even if items changed after the last onDataSetChanged.
                mainActivity.view_main.showView(getViewForItem(adapter.items[position], position), MainViewController.ShowType.STACK_ADD);
            }
        });
        
        // Starts with an empty array, so the grid shows nothing until the first onDataSetChanged.
        adapter = new GridViewAdapter(
                mainActivity,
                new GridViewItem[0],
                grid_item_layout,
                grid_item_defaultIcon,
                grid_item_noIcon
        );
        
        view_grid.setAdapter(adapter);
        
        if (registerServiceConnection) {
            mainActivity.service.registerListener(this);
        }
    }
    
    protected abstract RadioactiveViewController getViewForItem(GridViewItem item, int position);
    
    protected GridViewItem[] onDataSetChanged() {
        GridViewItem[] itemsArray = items.toArray(new GridViewItem[0]);
        // Reattaching the adapter and invalidating the grid's views make cells already on screen
        // rebind to the new array.
        view_grid.setAdapter(adapter);
        adapter.onDataSetChanged(itemsArray);
        view_grid.invalidateViews();
        
        // Rebuilt from the same snapshot the adapter now holds, so each stored index is valid for
        // adapter.items.
        itemsUrls.clear();
        for (int i = 0; i < itemsArray.length; i++) {
            itemsUrls.put(itemsArray[i].img_url, i);
        }
        
        return itemsArray;
    }
    
    @Override
    public void RadioactiveService__onFileDownloadOperationCompleted(
            String fileUrl, boolean bCompletedWithError) {
        super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
        
        if (!bCompletedWithError) {
            // -1 marks a URL that no current item uses. Downloads that completed with an error
            // never reach this lookup.
            int i = (itemsUrls.get(fileUrl) == null) ? -1 : itemsUrls.get(fileUrl);
            if (i != -1) {
                adapter.onItemUpdated(i);
            }
        }
    }
}
