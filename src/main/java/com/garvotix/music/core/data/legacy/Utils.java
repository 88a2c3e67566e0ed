/*
 * Static helpers for the legacy data layer. Text helpers join iterables, decode a fixed set of
 * HTML entities, strip or convert tags, and rest on a single-pass multi-string replaceEach.
 * Connectivity helpers check any network or Wi-Fi only. The cover helpers collect every cover
 * referenced by liked and downloaded DB content and map each one to its MD5 file name, which the
 * sync service compares against stored files. A regex pulls track ids out of file paths, and skl
 * picks a singular or plural word form.
 */
package com.garvotix.music.core.data.legacy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import com.garvotix.music.core.data.legacy.db.DB;
import com.garvotix.music.core.data.legacy.entity.Album;
import com.garvotix.music.core.data.legacy.entity.AlbumFull;
import com.garvotix.music.core.data.legacy.entity.People;
import com.garvotix.music.core.data.legacy.entity.Playlist;
import com.garvotix.music.core.data.legacy.entity.Selection;
import com.garvotix.music.core.data.legacy.entity.Track;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 ** String join
	 * @return joined string
	 */
	public static <T> String iterableToString(Iterable<T> it, String separator) {
		return iterableToString(it, separator, null);
	}
	/**
	 ** String join
	 * @return joined string
	 */
	public static <T> String iterableToString(Iterable<T> it, String separator, IIterableToString<T> iic) {
		// A separator is appended after every item and the last one is trimmed, so ["a","b"] with
		// ", " gives "a, b". An empty iterable gives "". Without a converter, each item is
		// appended with StringBuilder.append(Object), so null items become "null".
		StringBuilder sb = new StringBuilder();
		for (T item: it) {
			if (iic==null) {
				sb.append(item);
			} else {
				sb.append(iic.process(item));
			}
			sb.append(separator);				
		}
		if (sb.length()>0) sb.delete(sb.length()-separator.length(), sb.length()); // delete last separator
		return sb.toString();
	}

	public static interface IIterableToString<T> {
		public String process(T o);
	}
	
	/**
	 ** find index of int[] array
	 * @return index of value
	 */
	public static int indexOf(int[] data, int value) {
		// Returns the first matching position, or -1 when the value is absent or the array is
		// empty.
		for (int i=0; i<data.length; i++) {
			if (data[i]==value) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 ** find index of Object[] field
	 * @return index of value
	 */
	public static int indexOf(Object[] data, Object value) {
		for (int i=0; i<data.length; i++) {
			// equals is called on each element, so elements must be non-null; a null value simply
			// never matches.
			if (data[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 ** Replace HTML symbols by text symbols
	 * @return complete string
	 */
	public static String processHTMLSymbols(String text) {
		// Entities and characters are paired by index. The replaced text is not scanned again, so
		// "&amp;lt;" becomes "&lt;", not "<".
		String[] text_symbols = {"&quot;", "&amp;", "&lt;", "&gt;","&ndash;", "&laquo;", "&raquo;", "&rdquo;","&ldquo;","&rsaquo;","&lsaquo;","&rsquo;","&lsquo;"};
		String[] text_chars = {"\"", "&", "<", ">", "\u2013","\u00AB","\u00BB","\u201D","\u201C","\u203A","\u2039","\u2019","\u2018"};
		text = replaceEach(text, text_symbols, text_chars);
		return text;
	}
	
	/**
	 ** Remove html tags
	 * @return complete string
	 */
	public static String stripTags(String text) {
		// Each pattern matches opening or closing tags with any attributes. Because a tag name is
		// followed by [^>]*, any tag starting with those letters also matches, for example <br>
		// through b and <img> through i. Other tags and text are kept.
		String regex = "(<[/]?a[^>]*>)|(<[/]?b[^>]*>)|(<[/]?i[^>]*>)|(<[/]?u[^>]*>)|(<[/]?strong[^>]*>)|(<[/]?span[^>]*>)|(<[/]?p[^>]*>)|(<[/]?div[^>]*>)|(<[/]?h[1-6][^>]*>)";

		text = removeAll(text,regex);		
		return text;
	}
	
	/**
	 ** Convert <BR> tags to \n
	 * @return complete string
	 */
	public static String fixBR(String text) {
		// Matching is case-sensitive, so only these three lower-case spellings are turned into
		// line breaks.
		String[] text_symbols = {"<br>", "<br/>", "<br />"};
		String[] text_chars = {"\n", "\n", "\n"};
		text = replaceEach(text, text_symbols, text_chars);
		
		return text;
	}
	/**
	 ** Remove <BR> tags
	 * @return complete string
	 */
	public static String removeBR(String text) {
		String[] text_symbols = {"<br>", "<br/>", "<br />"};
		String[] text_chars = {"", "", ""};
		text = replaceEach(text, text_symbols, text_chars);
		
		return text;
	}

	/**
	 ** removeAll for Patterns
	 * @return complete string
	 */
	public static String removeAll(String text, String regex) {
		// The regex is compiled on every call; a null text or regex returns text unchanged.
		if (text!=null && regex!=null ) {
			text = Pattern.compile( regex).matcher(text).replaceAll("");
		}
		return text;
	}
	/**
	 ** replacement  Text + Pattern.compile
	 * @return complete string
	 */
	public static String replaceAll(String text, Pattern regex, String by) {
		// If any argument is null, text is returned unchanged.
		if (text!=null && regex!=null && by!=null) {
			text = regex.matcher(text).replaceAll(by);
		}
		return text;		
	}
	public static String replaceEach(String text, String[] searchList,
			String[] replacementList) {
		// A single pass, so replacement output is never searched again.
		return replaceEach(text,searchList,replacementList, false, 0);
	}
	private static String replaceEach(String text, String[] searchList,
			String[] replacementList, boolean repeat, int timeToLive) {		
		// Null or empty input, or an empty list, returns text as it is, before the length check.
		if (text == null || text.length() == 0 || searchList == null ||
	            searchList.length == 0 || replacementList == null || replacementList.length == 0) {
	            return text;
	        }
	        
	        // if recursing, this shouldn't be less than 0
	        if (timeToLive < 0) {
	            throw new IllegalStateException("Aborting to protect against StackOverflowError - " +
	                                            "output of one loop is the input of another");
	        }
			        
	        int searchLength = searchList.length;
			int replacementLength = replacementList.length;

		        // make sure lengths are ok, these need to be equal
		        if (searchLength != replacementLength) {
		            throw new IllegalArgumentException("Search and Replace array lengths don't match: "
		                + searchLength
		                + " vs "
		                + replacementLength);
		        }
		        // keep track of which still have matches
		        boolean[] noMoreMatchesForReplIndex = new boolean[searchLength];
		        // index on index that the match was found
		        int textIndex = -1;
		        int replaceIndex = -1;
		        int tempIndex = -1;
		        // index of replace array that will replace the search string found
		        for (int i = 0; i < searchLength; i++) {
		            // Looks for the earliest match among all search strings. Ties go to the lower
		            // index because the comparison is strict. Entries with a null or empty search
		            // string or a null replacement are skipped, and strings not found are marked
		            // so later scans skip them.
		            if (noMoreMatchesForReplIndex[i] || searchList[i] == null ||
		                searchList[i].length() == 0 || replacementList[i] == null) {
		                continue;
		            }
		            tempIndex = text.indexOf(searchList[i]);		            
		            // see if we need to keep searching for this
		            if (tempIndex == -1) {
		                noMoreMatchesForReplIndex[i] = true;
		            } else {
		                if (textIndex == -1 || tempIndex < textIndex) {
		                    textIndex = tempIndex;
		                    replaceIndex = i;
		                }
		            }
		        }
		        // no search strings found, we are done
		        if (textIndex == -1) {
		            return text;
		        }		        
		        int start = 0;
		        // get a good guess on the size of the result buffer so it doesn't have to double if it goes over a bit
		        int increase = 0;
		        for (int i = 0; i < searchList.length; i++) {
		            if (searchList[i] == null || replacementList[i] == null) {
		                continue;
		            }
		            int greater = replacementList[i].length() - searchList[i].length();
		            if (greater > 0) {
		                // Sizing guess: each search string whose replacement is longer adds three
		                // times the difference. For example, "<br>"→"" adds nothing, and a 1→3
		                // replacement adds 6. The total is capped at a fifth of the text length,
		                // so 20 for a 100-character text.
		                increase += 3 * greater; // assume 3 matches
		            }
		        }
		        // have upper-bound at 20% increase, then let Java take over
		        increase = Math.min(increase, text.length() / 5);
		        StringBuilder buf = new StringBuilder(text.length() + increase);
		        while (textIndex != -1) {
		            // Copies the text between the previous match end and this match, appends the
		            // replacement, then moves start past the matched search string.
		            for (int i = start; i < textIndex; i++) {
		                buf.append(text.charAt(i));
		            }
		            buf.append(replacementList[replaceIndex]);
		            start = textIndex + searchList[replaceIndex].length();
		            textIndex = -1;
		            replaceIndex = -1;
		            tempIndex = -1;
		            // find the next earliest match
		            // NOTE: logic mostly duplicated above
		            for (int i = 0; i < searchLength; i++) {
		                if (noMoreMatchesForReplIndex[i] || searchList[i] == null ||
		                    searchList[i].length() == 0 || replacementList[i] == null) {
		                    continue;
		                }
		                // Searches again only from start, so text already emitted, replacements
		                // included, is never re-matched.
		                tempIndex = text.indexOf(searchList[i], start);		                
		                // see if we need to keep searching for this
		                if (tempIndex == -1) {
		                    noMoreMatchesForReplIndex[i] = true;
		                } else {
		                    if (textIndex == -1 || tempIndex < textIndex) {
		                        textIndex = tempIndex;
		                        replaceIndex = i;
		                    }
		                }
		            }
		        }
		        int textLength = text.length();
		        // Copies whatever follows the last match.
		        for (int i = start; i < textLength; i++) {
		            buf.append(text.charAt(i));
		        }
		        String result = buf.toString();
		        if (!repeat) {
		            return result;
		        }
		        // With repeat, the whole result is fed back in, with timeToLive limiting the
		        // depth.
		        return replaceEach(result, searchList, replacementList, repeat, timeToLive - 1);
		    
		    
	}
	
	/**
	 ** проверка корректности ссылки
	 * @return true, if correct
	 */
	public static boolean isCorrectURL(String link) {
        // Delegates to Android's URLUtil.isValidUrl.
        return URLUtil.isValidUrl(link);
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = getConnectivityManager(context);
		NetworkInfo[] nis = cm.getAllNetworkInfo();
		boolean connected = false;
        // True if any network reports connected; otherwise the active network is checked as a
        // fallback.
        for(NetworkInfo ni : nis){
            connected |= ni.isConnected();
        }
        if (!connected) {
    		NetworkInfo active = cm.getActiveNetworkInfo();
    		if (active==null || !active.isConnected()) {
    			connected = false;
    		} else {
    			connected = true;
    		}
        }
        return connected;
	}

	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager cm = getConnectivityManager(context);
		NetworkInfo[] nis = cm.getAllNetworkInfo();
		boolean connected = false;
        // Only a connected network of type TYPE_WIFI counts; there is no active-network fallback
        // here.
        for(NetworkInfo ni : nis){
        	connected |= ni.isConnected() && ni.getType()==ConnectivityManager.TYPE_WIFI;
        }
        return connected;
	}

	private static ConnectivityManager getConnectivityManager(Context context) {
		return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}
		
	/**
	 * Collects cover strings from liked tracks, full albums and their tracks, selections and their
	 * tracks, and people. The current user's own playlists are included only when a user is logged
	 * in. The Set drops duplicates shared between items.
	 */
	public static Set<String> getLikedCovers() {
		DB db = DB.instance();
		Set<String> allCovers = new HashSet<String>();
		for (Track track: db.getLikedTracks()) {
			allCovers.addAll(track.getAllNeededCovers());
		}
		for (AlbumFull album: db.getLikedFullAlbums()) {
			allCovers.addAll(album.getCovers());
			for (Track track: album.tracks) {
				allCovers.addAll(track.getAllNeededCovers());
			}
		}
		for (Selection selection: db.getLikedSelections()) {
			allCovers.add(selection.cover);
			for (Track track: selection.tracks) {
				allCovers.addAll(track.getAllNeededCovers());
			}
		}
		for (People people: db.getLikedPeoples()) {
			allCovers.add(people.cover);
		}
		if (Auth.getUser()!=null) {
			for (Playlist p: db.getUserPlaylists(Auth.getUser().id)) {
				for (Track t: db.getTracksFromPlaylist(p.id)) {
					allCovers.addAll(t.getAllNeededCovers());
				}			
			}
		}
		return allCovers;
	}
	/**
	 * The downloaded-content counterpart; album tracks are looked up by the album's trackIds.
	 */
	public static Set<String> getDownloadedCovers() {
		DB db = DB.instance();
		Set<String> allCovers = new HashSet<String>();
		for (Track track: db.getDownloadsTracks()) {
			allCovers.addAll(track.getAllNeededCovers());
		}
		for (Album album: db.getDownloadsAlbums()) {
			allCovers.addAll(album.getCovers());
			for (Track track: db.getTracksByIds(album.trackIds)) {
				allCovers.addAll(track.getAllNeededCovers());
			}
		}
		for (Selection selection: db.getDownloadsSelections()) {
			allCovers.add(selection.cover);
			for (Track track: selection.tracks) {
				allCovers.addAll(track.getAllNeededCovers());
			}
		}
		for (Playlist p: db.getDownloadsPlaylists()) {
			for (Track t: db.getTracksFromPlaylist(p.id)) {
				allCovers.addAll(t.getAllNeededCovers());
			}			
		}
		return allCovers;
		
	}

	/**
	 * The union of liked and downloaded covers, each mapped to its stored file name. An empty
	 * cover maps to "", so "" can appear in the result.
	 */
	public static Set<String> getAllCoverFileNamesToDownload() {
		Set<String> allCovers = new HashSet<String>();
		allCovers.addAll(getLikedCovers());
		allCovers.addAll(getDownloadedCovers());
		Set<String> result = new HashSet<String>();
		for (String cover: allCovers) {
			result.add(getImageFilename(cover));
		}
		return result;
	}
	
	/**
	 * Matches a path ending in track_<digits>.mp3; for example ".../track_42.mp3" gives 42. Any
	 * exception, such as a digit run too large for int, is swallowed and gives -1, as does a path
	 * that does not match.
	 */
	private static final Pattern fileId = Pattern.compile("track_([0-9]+)\\.mp3$");
	public static int getIdByFile(File file) {
		try {
			Matcher matcher = fileId.matcher(file.getAbsolutePath());
			if (matcher.find()) {
				return Integer.parseInt(matcher.group(1));
			}				
		} catch (Exception e) {		
		}
		return -1;
	}
	public static String getImageFilename(String cover) {
		// isEmpty is called on cover, so cover must be non-null. An empty cover maps to ""; any
		// other value maps to the MD5 hex of the cover string.
		if (cover.isEmpty()) { return ""; }
		return EncodingUtils.INSTANCE.md5Hex(cover);
	}
	public static String skl(int n, String language, String one, String few, String plural, boolean withNumber) {
		// Prefixes the number and a space only when withNumber is set.
		String f = withNumber?n+" ":"";
		switch (language) {
		case "ru":
			// The "ru" rules: a last digit of 0 or 5–9, or n%100 from 10 to 20, takes plural. A
			// last digit of 2–4 takes few, and the rest take one. So 21→one, 22→few, 12→plural and
			// 111→plural.
			if (n % 10 == 0 || n % 10 >= 5 || (n % 100 >= 10 && n % 100 <= 20) ) {
				f+= plural;
			} else if (n % 10 >= 2 && n % 10 <= 4) {
				f+= few;
			} else {
				f+= one;
			}					
			break;
	
		default:
			// Any other language has two forms: n==1 takes one and everything else takes few, so
			// plural is unused. For example, 3 gives few.
			if (n==1) {
				f+=one;
			} else {
				f+=few;
			}
			break;
		}
		return f;
	}

}
