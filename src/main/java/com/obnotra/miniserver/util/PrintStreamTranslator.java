/*
 * Wraps an output stream in a PrintWriter and sends printed text through an optional
 * OutputTranslator. Every print and println first checks the response's headers-written flag and
 * sets it once through writeHeaders. Strings and char arrays are scanned for brace expressions,
 * but only when a translator is set and translation is not suspended. A plain expression is
 * replaced by the translator's result, while one starting with '!' calls a public translator
 * method by reflection, passing String arguments. Single chars and bare line breaks always bypass
 * translation.
 */
package com.obnotra.miniserver.util;

import com.obnotra.miniserver.server.MiniHttpResponse;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/*
 * 内容摘要：翻译打印流
 */
public class PrintStreamTranslator {

	private static Logger logger = Logger
			.getLogger(PrintStreamTranslator.class);

	private OutputTranslator outputTranslator = null;

	/**
	 * When true, readAndConvert prints text verbatim even if a translator is set.
	 */
	private boolean suspend = false;

	private MiniHttpResponse miniHttpResponse = null;

	private OutputStream outputStream = null;

	private PrintWriter out = null;

	public PrintWriter getPrintWriter() {
		return this.out;
	}

	public PrintStreamTranslator(OutputStream os, MiniHttpResponse response,
			OutputTranslator outputTranslator) {
		this.outputStream = os;
		// setPrintWriter can later replace this writer, but getOutputStream keeps returning the
		// stream passed in here.
		this.out = new PrintWriter(os);
		setMiniHttpResponse(response);
		setOutputTranslator(outputTranslator);
	}

	public OutputTranslator getOutputTranslator() {
		return this.outputTranslator;
	}

	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	/**
	 * Returns the previous flag so a caller can tell whether translation was already suspended;
	 * resumeTranslation clears it whatever that value was.
	 */
	public boolean suspendTranslation() {
		boolean curState = isSuspend();
		setSuspend(true);
		return curState;
	}

	public void resumeTranslation() {
		setSuspend(false);
	}

	public void setOutputTranslator(OutputTranslator outputTranslator) {
		this.outputTranslator = outputTranslator;
	}

	/**
	 * Chars are printed directly and are never checked for expressions.
	 */
	public void print(char ch) {
		if (getMiniHttpResponse().isHeadersWriten() == false) {
			writeHeaders();
		}
		this.out.print(ch);
	}

	public void print(char[] x) {
		if (getMiniHttpResponse().isHeadersWriten() == false) {
			writeHeaders();
		}
		readAndConvert(x);
	}

	public void print(String x) {
		if (getMiniHttpResponse().isHeadersWriten() == false) {
			writeHeaders();
		}
		readAndConvert(x);
	}

	/**
	 * The heading goes to the client, while the message and stack trace go to the logger's print
	 * stream, or to System.out when the logger has none.
	 */
	public void prerror(Exception exception) {
		println("<h2>An Error occurred during the processing of your request</h2>");
		logger.error(exception.getMessage());
		PrintStream ps = logger.getPrintStream();
		if (ps == null) {
			ps = System.out;
		}
		exception.printStackTrace(ps);
	}

	public void prerror(Exception exception, String info) {
		println("<h2>An Error occurred during the processing of your request</h2>");
		logger.error(exception.getMessage());
		logger.error(info);
		PrintStream ps = logger.getPrintStream();
		if (ps == null) {
			ps = System.out;
		}
		exception.printStackTrace(ps);
	}

	/**
	 * Only writes to the response and logs nothing; info is placed inside the h3 tag exactly as
	 * given.
	 */
	public void prerror(String info) {
		println("<h2>An Error occurred during the processing of your request</h2>");
		println(new StringBuilder().append("<h3>").append(info).append(
				"</h3>").toString());
	}

	public void println(String x) {
		if (getMiniHttpResponse().isHeadersWriten() == false) {
			writeHeaders();
		}
		readAndConvert(x);
		this.out.println();
	}

	public void println() {
		if (getMiniHttpResponse().isHeadersWriten() == false) {
			writeHeaders();
		}
		this.out.println();
	}

	public void println(char x) {
		if (getMiniHttpResponse().isHeadersWriten() == false) {
			writeHeaders();
		}
		this.out.println(x);
	}

	public void println(char[] x) {
		if (getMiniHttpResponse().isHeadersWriten() == false) {
			writeHeaders();
		}
		readAndConvert(x);
		this.out.println();
	}

	public void flush() {
		this.out.flush();
	}

	public void close() {
		this.out.flush();
		this.out.close();
	}

	public void writeHeaders(String contentType, String contextpath) {
		getMiniHttpResponse().setContentType(contentType);
		getMiniHttpResponse().setFileName(contextpath);
		writeHeaders();
	}

	/**
	 * Setting the flag is what keeps the print methods from calling this again for the same
	 * response.
	 */
	public void writeHeaders() {
		getMiniHttpResponse().getHeaderString();
		getMiniHttpResponse().setHeadersWriten(true);
	}

	private void readAndConvert(String in) {
		if (in == null) {
			return;
		}

		// In the verbatim case the text is flushed at once, so suspended output is not held in the
		// writer's buffer.
		if ((getOutputTranslator() == null) || (isSuspend())) {
			this.out.print(in);
			this.out.flush();
		} else {
			readAndConvert(new InputBuffer(in));
		}
	}

	private void readAndConvert(char[] in) {
		if (in == null) {
			return;
		}

		if ((getOutputTranslator() == null) || (isSuspend())) {
			this.out.print(in);
			this.out.flush();
		} else {
			readAndConvert(new InputBuffer(in));
		}
	}

	// Expressions starting with '!' invoke a translator method; others are
	// replaced by the translator's result.
	private void readAndConvert(InputBuffer buf) {
		// Each pass writes the literal text the buffer reports before the next expression, then
		// handles the expression only if a '{' follows; a null expression is skipped.
		while (buf.isMore()) {
			InputBuffer.Position pos = buf.readToNextExpression();
			this.out.write(buf.getBuffer(), pos.start, pos.len);
			if (buf.lookAhead() == '{') {

				String s = buf.readExpression();
				if (s == null) {
					continue;
				}

				if (s.charAt(0) == '!') {
					Timex timer = new Timex(true);
					run(s);
					timer.stop();
					s = null;
				} else {
					// A null translation writes nothing in place of the expression.
					s = getOutputTranslator().translate(s);
					if (s == null) {
						continue;
					}
					this.out.print(s);
				}
			}
		}
		this.out.flush();
	}

	/**
	 * For "!show(a,b)" the name is "show" and the arguments are "a" and "b", so
	 * show(String,String) is looked up on the translator's runtime class. Any lookup or invoke
	 * failure is logged, and the expression adds nothing to the output.
	 */
	private void run(String exp) {
		String method = getMethod(exp);

		if (method == null) {
			return;
		}

		String[] param = getParams(exp);
		Class[] classes = null;
		StringBuffer info = new StringBuffer("(");
		if (param != null) {
			classes = new Class[param.length];
			for (int i = 0; i < param.length; i++) {
				classes[i] = String.class;
				info.append(new StringBuilder().append(param[i]).append(",")
						.toString());
			}
		}
		info.append(")");

		Method targetMethod = null;
		try {
			targetMethod = getOutputTranslator().getClass()
					.getMethod(method, classes);
		} catch (Exception e) {
			logger.error(new StringBuilder().append("Can not find Method: ")
					.append(method).toString());
			logger.error(e);
			return;
		}
		try {
			targetMethod.invoke(getOutputTranslator(), (Object[]) param);
		} catch (Exception e) {
			logger.error(new StringBuilder().append("Can not invoke Method: ")
					.append(method).toString());
			logger.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Drops the first character, the '!'. Without '(' the rest is the name, so "!reset" gives
	 * "reset".
	 */
	private String getMethod(String exp) {
		if (exp == null) {
			return "";
		}
		int epos = exp.indexOf('(');
		if (epos < 0) {
			return exp.substring(1);
		}
		return exp.substring(1, epos);
	}

	/**
	 * Reads the arguments between the first '(' and the first ')' and splits them on commas.
	 * StringTokenizer drops empty tokens but keeps spaces, so "!f(a, b)" gives "a" and " b".
	 * "!f()" or a missing ')' gives null, which makes run look for a no-argument method.
	 */
	private String[] getParams(String exp) {
		if (exp == null) {
			return null;
		}
		int bpos = exp.indexOf('(');
		int epos = exp.indexOf(')');
		if ((bpos >= 0) && (epos >= 0)) {
			String paramListStr = exp.substring(bpos + 1, epos);
			StringTokenizer tokenizer = new StringTokenizer(paramListStr, ",");
			int tc = tokenizer.countTokens();
			if (tc == 0) {
				return null;
			}
			String[] params = new String[tc];
			// The loop ends when the tokens run out, which matches the tc slots allocated above.
			for (int i = 0; tokenizer.hasMoreTokens(); i++)
				params[i] = tokenizer.nextToken();
			return params;
		}
		return null;
	}

	public boolean isSuspend() {
		return this.suspend;
	}

	public void setSuspend(boolean suspend) {
		this.suspend = suspend;
	}

	public MiniHttpResponse getMiniHttpResponse() {
		return this.miniHttpResponse;
	}

	public void setMiniHttpResponse(MiniHttpResponse miniHttpResponse) {
		this.miniHttpResponse = miniHttpResponse;
	}

	public void setPrintWriter(PrintWriter p) {
		this.out = p;
	}
}
