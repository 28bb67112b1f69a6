package com.nortafen.m2m.internal.util;

import android.location.Address;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

/**
 * String utilities
 */
public class StringUtil {

	/**
	 * Convenience form of asLiteral(String, StringBuilder) that returns the literal on its own.
	 */
	public static String asLiteral(String in)
	{
		StringBuilder sb = new StringBuilder();
		asLiteral(in, sb);
		return sb.toString();
	}

	/**
	 * Put a java literal of the String in the StringBuilder.<br/>
	 *
	 * @param in        the String to get the literal for
	 * @param sb        where to put the String
	 */
	public static void asLiteral(String in, StringBuilder sb)
	{
		if(in == null)
		{
			sb.append("null");
		}
		else
		{
			sb.append('"');
			// Backslashes are doubled first, so the backslashes added for quotes and line breaks
			// are not doubled again. Example: the text a"b becomes "a\"b" with the quotes. Tabs
			// and other control characters pass through unchanged.
			sb.append(in.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r"));
			sb.append('"');
		}
	}

	/**
	 * Returns a stack trace as String.
	 * @param error throwable to get information from
	 * @return a String containing the stack trace of the Throwable
	 */
	public static String dumpStackTrace(Throwable error)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, false);
		pw.println(error);
		// A null error prints "null" above and then throws NullPointerException here.
		error.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}


	/**
	 * Returns whether a String is either a null, or has zero length.
	 * @param value String to check
	 * @return whether the String parameter is empty
	 */
	public static boolean isNullOrEmpty(String value)
	{
		return (value == null || value.length() == 0);
	}

	/**
	 * Get a String from an InputStream.
	 * @param net_input			The InputStream as returned from the server.
	 */
	public static String inputToString(InputStream net_input)
			throws IOException {
		// Decodes with the platform default charset and ends every line, the last one included,
		// with the system line separator; an empty stream gives an empty string. The stream is not
		// closed here.
		BufferedReader buffer = new BufferedReader(new InputStreamReader(net_input));
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		String line = buffer.readLine();
		while (line != null) {
			pw.println(line);
			line = buffer.readLine();
		}
		return sw.toString();
	}

	public static SpannableString makeUnderlined(String str) {
		SpannableString spannableAddress = new SpannableString(str);
		spannableAddress.setSpan(new UnderlineSpan(), 0, spannableAddress.length(), 0);
		return spannableAddress;
	}

	public static String toHexString(byte[] bytes) {
		char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF maps negative bytes to 0..255, so the table index is never
			// negative: byte -1 gives "ff" and byte 10 gives "0a".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v / 16];
			hexChars[j * 2 + 1] = hexArray[v % 16];
		}
		return new String(hexChars);
	}

	/**
	 * Case-insensitive, so (C), (R), (TM), &COPY; and &TM; match as well.
	 */
	private static final Pattern COPYRIGHT_SYMBOLS = Pattern.compile("(\\(c\\))|(&copy;)", Pattern.CASE_INSENSITIVE),
			REGISTERED_SYMBOLS = Pattern.compile("(\\(r\\))|(&reg;)", Pattern.CASE_INSENSITIVE),
			TRADEMARK_SYMBOLS = Pattern.compile("(\\(tm\\))|(&tm;)", Pattern.CASE_INSENSITIVE);
	public static String replaceSymbols(String input)
	{
		// Null and empty input are returned as given. Example: "Brand(tm) (c)" becomes "Brand™ ©".
		if (!TextUtils.isEmpty(input)) {
			String copyright_replaced = COPYRIGHT_SYMBOLS.matcher(input).replaceAll("\u00A9"),
				registered_replaced = REGISTERED_SYMBOLS.matcher(copyright_replaced).replaceAll("\u00AE"),
				result = TRADEMARK_SYMBOLS.matcher(registered_replaced).replaceAll("\u2122");
			return result;
		}
		return input;
	}

	/**
	 * Reads file or stream content to the string. Closes the file's InputStream at the exit (both on success or error).
	 *
	 * @param in file or stream to read
	 * @return content of the file or stream converted to a string with the default charset
	 * @throws IOException Error reading from the file / stream
	 */
	public static String read(final File in) throws IOException {
		return read(new FileInputStream(in));
	}

	/**
	 * Reads file or stream content to the string. Closes InputStream at the exit (both on success or error).
	 *
	 * @param in file or stream to read
	 * @return content of the file or stream converted to a string with the default charset
	 * @throws IOException Error reading from the file / stream
	 */
	public static String read(final InputStream in) throws IOException {
		try {
			// The bytes are decoded once at the end, so a character split across two reads stays whole.
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1; ) {
				out.write(b, 0, n);
			}
			// Decodes with the platform default charset.
			return out.toString();
		} finally {
			// Runs even when a read fails; an IOException from close replaces the read's
			// exception.
			in.close();
		}
	}

	/**
	 * Matches the two-character escape texts backslash-r and backslash-n, not real line-break
	 * characters. The pair backslash-r backslash-n is tried first, so it gives one replacement.
	 */
	private final static Pattern NEWLINE_PATTERN = Pattern.compile("(\\\\r\\\\n)|\\\\r|\\\\n");
	public static String replaceNewlines(String input, String replacement)
	{
		// Null input throws NullPointerException; $ and backslash in the replacement are special
		// to replaceAll.
		return NEWLINE_PATTERN.matcher(input).replaceAll(replacement);
	}

	/**
	 * Generate Address display label from the address values.
	 * @param address the full address object
	 */
	public static String generateDisplayAddress(Address address) {
		// Builds line + ",  " + city + ", " + state + " " + zip. Each null part is dropped with
		// its separator, and a trailing separator stays when later parts are null. Any exception
		// leaves the result empty.
		String s = "";
		if (address == null) {
			return s;
		}
		try {

			String add_line      = (address.getAddressLine(0) != null) ? address.getAddressLine(0) + ",  " : "";
			String city          = (address.getLocality() != null)     ? address.getLocality() + ", " : "";
			String state         = (address.getAdminArea() != null)    ? address.getAdminArea() + " " : "";
			String zip           = (address.getPostalCode() != null)   ? address.getPostalCode() : "";
			s = add_line + city + state + zip;
		} catch( Exception e ) {
			//	Intentionally blank
		}

		return s;
	}
}
