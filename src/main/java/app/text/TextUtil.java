package app.text;

/**
 * Text helpers for data read from the app's bundled and downloaded lists.
 */
public class TextUtil {
	/**
	 * Undoes the backslash escapes of a quoted list entry: \\uXXXX, \\", \\\\, \\/, \\n, \\t.
	 * Text without escapes is returned as it is.
	 */
	public static String decode(String s) {
		if (s == null || s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n) {
				case 'u':
					if (i + 4 < s.length()) {
						try {
							sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
							i += 4;
							break;
						} catch (NumberFormatException e) {
						}
					}
					sb.append('\\').append(n);
					break;
				case 'n':
					sb.append('\n');
					break;
				case 't':
					sb.append('\t');
					break;
				case '"':
				case '\\':
				case '/':
					sb.append(n);
					break;
				default:
					sb.append('\\').append(n);
			}
		}
		return sb.toString();
	}
}
