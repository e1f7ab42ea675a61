/*
 * Stream formats whose constant names are stored in XML and JSON.
 */
package sg.vallavio.audio;

public enum MusicStreamFormat {
	NATIVE_HTTP, AAC, OPUS, MMS, MMSH
}
