/*
 * Logger that writes to android.util.Log under a fixed tag. It puts a bracketed prefix built from
 * the extra tags before every message and applies arguments with String.format. The lowest
 * loggable level for the tag is found once, when the logger is built. verbose and debug check that
 * level, while info, warn, error and the wtf methods call Log without checking it.
 */
package app.log;

import android.util.Log;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

public class TaggedLogger {
	
	private final String tag;
	private final String prefix;
	private final int minLevel;
	private final GmsLogger logger;
	
	/**
	 * Creates TaggedLogger.
	 * 
	 * @param tag to be used for logging to Android logger
	 * @param stringTags to be prepended for each message logged {@code [tag1,tag2] }
	 */
	public TaggedLogger(@RecentlyNonNull String tag, @RecentlyNonNull String... stringTags) {
		this(tag, buildPrefix(stringTags));
	}
	
	/**
	 * Joins the tags as "[a,b] " for ("a","b") and returns "" when there are none. The comma test
	 * looks at the builder's length, which is 1 right after '['. So an empty first tag means no
	 * comma follows it: ("","b") gives "[b] ".
	 */
	private static String buildPrefix(@RecentlyNonNull String...tags) {
		if(tags.length == 0) {
			return "";
		}
		final StringBuilder out = new StringBuilder();
		out.append('[');
		for (final String part : tags) {
			if(out.length() > 1) {
				out.append(",");
			}
			out.append(part);
		}
		out.append(']').append(' ');
		return out.toString();
	}
	
	private TaggedLogger(String tag, String prefix) {
		this.prefix = prefix;
		this.tag = tag;
		logger = new GmsLogger(tag);
		// Lowest priority at which the tag is loggable
		int minLevel = Log.VERBOSE;
		// Steps up from VERBOSE until Log.isLoggable accepts the tag. If no level up to ASSERT is
		// accepted, minLevel ends one above ASSERT, and isLoggable then returns false for every
		// standard level.
		while(minLevel <= Log.ASSERT && !Log.isLoggable(tag, minLevel)) {
			minLevel++;
		}
		this.minLevel = minLevel;
	}
	
	public void verbose(@RecentlyNonNull String message, Object...args) {
		if(isLoggable(Log.VERBOSE)) {
			Log.v(tag, format(message, args));
		}
	}
	
	public void debug(@RecentlyNonNull String message, Object... args) {
		if(isLoggable(Log.DEBUG)) {
			Log.d(tag, format(message, args));
		}
	}
	
	public void info(@RecentlyNonNull String message, Object...args) {
		Log.i(tag, format(message, args));
	}

	public void warn(@RecentlyNonNull String message, Object...args) {
		Log.w(tag, format(message, args));
	}

	public void error(@RecentlyNonNull String message, Object...args) {
		Log.e(tag, format(message, args));
	}

	public void errorWithThrowable(@RecentlyNonNull String message, @RecentlyNonNull Throwable t, Object...args) {
		Log.e(tag, format(message, args), t);
	}

	public void wtf(@RecentlyNonNull String message, @RecentlyNonNull Throwable t, Object...args) {
		Log.wtf(tag, format(message, args), t);
	}

	public void wtfException(@RecentlyNonNull Throwable t) {
		Log.wtf(tag, t);
	}
	
	/**
	 * True when level is at or above the stored minimum. With minLevel at DEBUG, VERBOSE is
	 * rejected and DEBUG passes.
	 */
	public boolean isLoggable(int level) {
		return minLevel <= level;
	}

	@RecentlyNonNull
	protected String format(@RecentlyNonNull String message, Object...args) {
		// Arguments are applied only when some are given, so a message with no args is used as is
		// even if it holds a '%'. Locale.US keeps number formatting independent of the device
		// locale.
		if(args != null && args.length > 0) {
			message = String.format(Locale.US, message, args);
		}
		return prefix.concat(message);
	}
}
