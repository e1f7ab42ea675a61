package sg.vallavio.service;

// Service -> client events. Stations and metas travel as serialized bytes (MiscUtils.objectToBytes).
interface IRadioactiveServiceCallback {
	void onCriticalError(String error);
	void onInit(boolean bIsPlaying, in byte[] currentMusicStation, in byte[] currentMusicMeta);
	void onMusicBufferStatusUpdate(int percentFilled);
	void onMusicMetaUpdate(in byte[] metadataBytes);
	void onMusicStatusUpdate(int statusStringResId, String parameter);
	void onStationChanged(in byte[] musicStation);
	void onStartPlayback(in byte[] musicStation);
	void onStopPlayback();
	void onStopPlaybackTimerActivated();
	void onAudioStreamStart(boolean isCurrentInstance, in byte[] musicStation);
	void onAudioStreamStop(boolean isCurrentInstance, in byte[] musicStation, int streamDurationSeconds);
	void onAdsWizzAdUpdate(String serializedAdInfo);
	void onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError);
}
