/*
 * Bounded, synchronized list of recent metadata. New entries are appended, the oldest is dropped
 * once the size exceeds maxSize, and get counts backward from the newest.
 */
package sg.vallavio.audio;

import java.util.ArrayList;

public class MusicMetaHistory
{
	private final ArrayList<MusicMeta> 	metas = new ArrayList<>();
	private final int 					maxSize;
	
	public MusicMetaHistory(int _maxSize) { maxSize = _maxSize; }
	
	public synchronized void add(MusicMeta musicMeta)
	{
		metas.add(musicMeta);
		if(metas.size() > maxSize)
			metas.remove(0);
	}
	
	public synchronized MusicMeta getLast() { return get(0); }
	
	public synchronized MusicMeta get(int pos)
	{
		// With 3 entries, pos 0 maps to index 2 (the newest) and pos 2 to index 0; any position
		// outside the list returns null.
		final int inverted_pos = metas.size() - 1 - pos;
		return (inverted_pos >= 0 && inverted_pos < metas.size()) ? metas.get(inverted_pos) : null;
	}
}
