/*
 * Renders a fixed array of ChartItem rows for a ListView. Row views are reused through a holder
 * kept in the view tag. Each row shows the title, the artist, a rank, a cover from the file cache
 * with a bundled bitmap as fallback, and a smiley chosen by vote.
 */
package views.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.selsadex.R;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

// LIST ADAPTER FOR THE CHART ITEMS
public class ChartListAdapter extends BaseAdapter
{
	private ChartItem[] chartItems;
	private final LayoutInflater mInflater;

	static class ItemViewHolder
	{
		TextView title;
		TextView artist;
		TextView rank;
		ImageView albumCover;
		ImageView ico_smiley;
	}

	/**
	 * Decoded once per adapter and shared by every row whose cover is not yet in the cache.
	 */
	public final Bitmap defaultThumbnail;

	public ChartListAdapter(Context context, ChartItem[] _chartItems, int defaultThumbnailId)
	{
		mInflater = LayoutInflater.from(context);
		this.chartItems = _chartItems;
		defaultThumbnail = BitmapFactory.decodeResource(context.getResources(), defaultThumbnailId);
	}

	@Override
	public int getCount()
	{
		return chartItems.length;
	}

	@Override
	public Object getItem(int position)
	{
		return this.chartItems[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ChartItem chartItem = chartItems[position];
		String title = chartItem.title;
		String cover_url = chartItem.url_albumArt;
		String artist = chartItem.artist;

		ItemViewHolder holder;
		// Only a freshly inflated row looks up its subviews; a recycled row takes the holder from
		// its tag, so findViewById runs once per row view.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.chart_list_item, null);
			holder = new ItemViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.chart__lbl_title);
			holder.artist = (TextView) convertView.findViewById(R.id.chart__lbl_artist);
			holder.rank = (TextView) convertView.findViewById(R.id.chart__lbl_rank);
			holder.albumCover = (ImageView) convertView.findViewById(R.id.chart__img_albumCover);
			holder.ico_smiley = (ImageView) convertView.findViewById(R.id.chart__img_smiley);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ItemViewHolder) convertView.getTag();
		}

		// Each null check lets the row layout omit that view.
		if (holder.title != null)
		{
			holder.title.setText(title);
			holder.title.setSelected(true);
		}

		if (holder.artist != null)
		{
			holder.artist.setText(artist);
		}

		if (holder.rank != null)
		{
			// An empty artist hides the rank; otherwise the rank shows the item's one-based
			// position, e.g. "#3".
			if (StringUtils.IsNullOrEmpty(artist))
			{
				holder.rank.setVisibility(View.GONE);
			}
			else
			{
				holder.rank.setText("#" + String.valueOf(chartItem.position));
			}
		}

		if (holder.albumCover != null)
		{
			// The cover is looked up by the cache filename derived from its URL and is null until
			// the download lands. ChartViewController redraws the rows when the download
			// completes, so getView runs again and picks up the file.
			Drawable img = RadioactiveCacheManager.GetFileDrawable(
					RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(cover_url), true);
			if (img == null)
			{
				holder.albumCover.setImageBitmap(defaultThumbnail);
			}
			else
			{
				holder.albumCover.setImageDrawable(img);
			}
		}

		if (holder.ico_smiley != null)
		{
			String smiley;
			// Votes 0 to 3 map to "a" to "d", and anything else maps to "e"; LoadFromJSON sets 4,
			// so chart rows load "chart__img_vote_e".
			switch (chartItem.vote)
			{
				case 0:
					smiley = "a";
					break;
				case 1:
					smiley = "b";
					break;
				case 2:
					smiley = "c";
					break;
				case 3:
					smiley = "d";
					break;
				default:
					smiley = "e";
					break;
			}
			holder.ico_smiley.setImageDrawable(RadioactiveApp.shared.getDrawableForName("chart__img_vote_" + smiley));
		}
		return convertView;
	}

	public synchronized void onDataSetUpdated()
	{
		this.notifyDataSetChanged();
	}

	public ChartItem getSelectedItem(int pos)
	{
		return chartItems[pos];
	}
}
