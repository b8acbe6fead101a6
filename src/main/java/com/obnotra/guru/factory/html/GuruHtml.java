/*
 * Builds the HTML and inline scripts for a guru parameter form from a GuruItem's parameter list
 * and the current HTTP request. crFormHtml stores the request in a field, sorts the parameters,
 * lays them out as table rows and hands each one to crInput, crDate or crSelect by its type. Those
 * helpers read the stored request to prefill values, so crFormHtml must run before any of them on
 * a given instance. crDate also reads guruMenu.xml to find the date format of the connection's
 * driver, and crSelect can add an onchange handler whose arguments are escaped by jsAttr.
 */
package com.obnotra.guru.factory.html;

import com.obnotra.guru.entities.guru.DataSet;
import com.obnotra.guru.entities.guru.EnvironmentList;
import com.obnotra.guru.entities.guru.Guru;
import com.obnotra.guru.entities.guru.GuruItem;
import com.obnotra.guru.entities.guru.Option;
import com.obnotra.guru.entities.guru.Parameter;
import com.obnotra.guru.entities.guru.SelectParameter;
import com.obnotra.guru.factory.xml.GuruReader;
import com.obnotra.karmadbi.KarmaDBiFactory;
import com.obnotra.karmadbi.KarmaDBiProperties;
import com.obnotra.karmadbi.db.ConnectionInfo;
import com.obnotra.karmadbi.db.ConnectionList;
import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * used to create Parameter List from an xml script generate parameter list from
 * parameter List in guru method
 *
 */
public class GuruHtml extends GuruHtmlUtil {

	private static Logger logger = Logger.getLogger(GuruHtml.class);
	/**
	 * Set by crFormHtml and read by crInput and crSelect; on a fresh instance those two throw
	 * NullPointerException if called before crFormHtml.
	 */
	private MiniHttpRequest karmadbireq = null;

	/**
	 * creates a parameter forum fill the text or option fields as it goes
	 * 
	 * @param guru
	 * @param gurudir
	 * @param env
	 * @param guruitem
	 * @param karmadbireq
	 */
	public void crFormHtml(GuruItem guru, String gurudir, String env, String guruitem, MiniHttpRequest karmadbireq) {
		// save the request to use on crInput
		this.karmadbireq = karmadbireq;
		logger.debug("crFormHtml-Guru=" + guru.getLabel());

		ArrayList<Parameter> pl = guru.getParameterList();

		// dump parameters from the Guru parameter List
		for (Parameter p : pl) {
			logger.debug("crFromHtml-Guru Param: " + p.getLabel() + "=" + p.getValue());
		}
		// dump parameters from the Http request
		for (String s : karmadbireq.getParameters().keySet()) {
			logger.debug("crFromHtml-Guru request parameter List: " + s + "=" + karmadbireq.getParameter(s));
		}

		// Parameter serves as its own Comparator; the loop below opens a new row only when getRow
		// rises, so it relies on this sort to group parameters by row.
		Collections.sort(pl, new Parameter());
		prln("<script type='text/javascript'>parent.dbform.clearValidate();</script>");
		prln("<script type='text/javascript'>var dummy1=1;</script>");
		prln("<script type='text/javascript'>var dummy2=2;</script>");
		prln("<script type='text/javascript'>var dummy3=3;</script>");
		// The outer full-height table with valign middle centres the inner form table vertically.
		pr("<table id='guruFormTableO' height='100%' width='100%' border='0' cellpadding='0' cellspacing='0'><tr valign='middle'><td valign='middle'>");
		pr("<table id='guruFormTableI' border='0'>");
		int row = 0;
		logger.debug("Guru.getDataSetList().size()=" + guru.getDataSetList().size());
		// Only the first data set's connection id is used, and only by crDate; an empty data set
		// list throws IndexOutOfBoundsException here, before any row is written.
		String connId = guru.getDataSetList().get(0).getQuery().getConnectionId();
		for (int i = 0; i < pl.size(); i++) {
			Parameter parm = pl.get(i);
			// This value is only logged; crInput and crSelect read the request themselves.
			String paramValue = karmadbireq.getParameter(parm.getName(), "");
			logger.debug("crFormHtml:parm[]=" + parm.getName() + "==>" + paramValue + "<==" + " >>" + parm.getType() + "<< ");

			// this is a new row in the form
			if (parm.getRow() > row) {
				if (row > 0) {
					pr("</tr>");
				}
				pr("<tr id=row>");
				row = parm.getRow();
			}

			// build decorations in parm table
			String padding = "&nbsp;&nbsp;";
			// The first column gets one non-breaking space before the label, later columns get
			// two.
			if (parm.getCol() == 1) {
				padding = "&nbsp;";
			}
			String reqStr = "";
			String classField = "karmadbiguru_optional_input_field";
			String classLabel = "karmadbiguru_optional_input_label";
			// Any validation containing "req", such as "req,date=dd.MM.yyyy", adds the asterisk
			// and switches to the required CSS classes.
			if ((parm.getValidation() != null) && (parm.getValidation().indexOf("req") > -1)) {
				reqStr = "*&nbsp;";
				classField = "karmadbiguru_required_input_field";
				classLabel = "karmadbiguru_required_input_label";
			}

			// get attributes from parameter if present and override the values
			if ((parm.getFieldClass() != null) && (parm.getFieldClass().length() > 0))
				classField = parm.getFieldClass();
			if ((parm.getLabelClass() != null) && (parm.getLabelClass().length() > 0))
				classLabel = parm.getLabelClass();

			// handle columnspan if present
			String colSpan = "";
			String labelAlign = " align='right' ";
			// span all columns
			if (parm.getColSpan() > 0) {
				colSpan = " colspan=" + parm.getColSpan();
				labelAlign = "";
			}
			prln("<td " + labelAlign + colSpan + ">");

			// if not hidden print the label
			if (!parm.isHidden()) {
				// The colon is added only when the label is non-empty.
				prln("<span class=" + classLabel + ">" + padding + reqStr + parm.getLabel() + (parm.getLabel().length() > 0 ? ":" : "") + "</span>");
			}
			// Label-only parameters get no field cell, but the closing span and td after this
			// block are still written.
			if (!parm.isLabel()) {
				prln("</td><td>" + "<span class=" + classField + ">");

				// These checks are separate ifs, so a parameter reporting more than one type gets
				// one control per type; hidden parameters get a read-only hidden input, and their
				// label was skipped above.
				if (parm.isText()) {
					crInput(parm, false, false, classField);
				}

				if (parm.isDate()) {
					crDate(parm, connId, gurudir, env, classField);
				}

				if (parm.isSelect()) {
					crSelect((SelectParameter) parm, classField, guruitem, pl);
				}
				if (parm.isDisplay()) {
					crInput(parm, true, false, classField);
				}
				if (parm.isHidden()) {
					crInput(parm, true, true, classField);
				}
			}
			prln("</span></td>");
		}
		// Written even when no row was opened.
		pr("</tr>");
		prln("</table>");
		prln("</td></tr></table>");
	}

	/**
	 * generates input field
	 * 
	 * @param parm
	 * @param readOnly
	 * @param hidden
	 * @param classField
	 */
	public void crInput(Parameter parm, boolean readOnly, boolean hidden, String classField) {
		logger.debug("crInput:parm[]=" + parm.getName() + "=>" + parm);
		pr("<input class=" + classField + " " + nv("type", "text") + nv("name", parm.getName()));
		if (parm.getSize() > 0) {
			pr(nv("size", parm.getSize()));
		}
		if (parm.getMaxLength() > 0) {
			pr(nv("maxlength", parm.getMaxLength()));
		}
		if ((parm.getValidation() != null) && (parm.getValidation().length() > 0)) {
			pr(nv("validation", parm.getValidation()));
		}
		if (readOnly) {
			// readonly and hidden are bare HTML attributes, so they need no value.
			pr(" readonly ");
		}
		if (hidden) {
			pr(" hidden ");
		}
		// guruHandler is called only in browsers that define document.all.
		pr(" onkeypress=\"if (document.all) guruHandler(event)\" >");
		// The value is set by a script, not a value attribute; a request value wins, and the
		// default applies only when the request value is null or empty.
		String parmValue = karmadbireq.getParameter(parm.getName());
		if ((parmValue == null || parmValue.length() == 0) && (parm.getDefault() != null) && (parm.getDefault().length() > 0)) {
			parmValue = parm.getDefault();
		}

		if ((parmValue != null) && (parmValue.length() > 0)) {
			String es = "";
			try {
				// URL encoding keeps the script literal to safe characters; the script turns '+'
				// back into spaces and unescape decodes the %XX escapes, so "a b&c" becomes
				// "a+b%26c" and then "a b&c" again. If the encoding is unsupported, es stays empty
				// and the field is set to "".
				es = URLEncoder.encode(parmValue, KarmaDBiProperties.getEncodingType());
			} catch (UnsupportedEncodingException e) {
				logger.error(e);
			}
			logger.debug("crInput: value=" + parmValue);
			// The field is reached by name on form db_info in the document of parent.dbform.
			String js = "<script type='text/javascript'>" + " parent.dbform.document.db_info." + parm.getName() + ".value=" + " unescape(" + q(es) + ".replace(/\\+/g, ' ')); "
					+ "</script>";
			logger.debug(js);
			prln(js);
		}
		// Every input, of any kind, is followed by its verify script.
		prln(getVerifyScript(parm));
	}

	/**
	 * generates date field
	 * 
	 * @param parm
	 * @param connId
	 * @param gurudir
	 * @param env
	 * @param classField
	 */
	public void crDate(Parameter parm, String connId, String gurudir, String env, String classField) {
		pr("<table border=0 cellspacing=0 cellpadding=0><tr><td style='white-space: nowrap'>");
		// The text input and the calendar link share one nowrap cell, so they stay on one line.
		crInput(parm, false, false, classField);
		// Precedence runs from this default, to the driver's format, to a "date=" entry in the
		// validation.
		String dateFormat = "yyyy-MM-dd";

		// load xml file
		Guru guru = GuruReader.crGuru(KarmaDBiProperties.getGuruFile("guruMenu.xml", gurudir));
		logger.debug("crDate() gurudir=" + gurudir + "  connId=" + connId);

		// get the environment list
		EnvironmentList guruel = guru.getEnvironmentList();

		// find matching environment object
		logger.debug("runSqlOptions:guruel=" + guruel + "=" + " env=" + env);
		String connection = "";
		// The first environment whose label equals env maps connId to a connection name; with no
		// match, connection stays "".
		for (int i = 0; i < guruel.size(); i++) {
			logger.debug("runSqlOptions:compare=" + env + "=vs=" + guruel.get(i).getLabel() + "=");
			if (guruel.get(i).getLabel().equals(env)) {
				guruel.get(i).printConnectionMap();
				connection = guruel.get(i).getConnectionMap(connId);
				break;
			}
		}
		logger.debug("runSqlOptions:connection=" + connection + "=");

		// find connection information from connection list
		ConnectionList cel = guru.getConnectionList();
		ConnectionInfo guruci = null;
		if (cel != null) {
			List<ConnectionInfo> cList = cel.getConnectionInfo();
			ListIterator<ConnectionInfo> i = cList.listIterator();
			// There is no break, so the last ConnectionInfo whose title matches wins.
			while (i.hasNext()) {
				ConnectionInfo ci = i.next();
				logger.debug("crDate() ci.getTitle()=" + ci.getTitle() + " vs  connection=" + connection);
				if (ci.getTitle().equals(connection)) {
					guruci = ci;
				}
			}
		}
		logger.debug("crDate() guruci=" + guruci);
		// With no matching connection the driver format is empty, and the default format is kept.
		String driverDateFormat = guruci == null ? "" : KarmaDBiFactory.getDriverInfo(guruci.getType()).getDate();
		if ((driverDateFormat != null) && (driverDateFormat.length() > 0)) {
			dateFormat = driverDateFormat;
		}
		logger.debug("crDate() driverDateFormat=" + driverDateFormat + "  dateFormat" + dateFormat);

		// check if a specific date format is specified in the validation
		String val = parm.getValidation();
		// For "req,date=dd.MM.yyyy,max=10", beg points past "date=" and the next comma ends the
		// format, giving "dd.MM.yyyy"; when no comma follows, the format runs to the end of the
		// string.
		if (val != null && val.indexOf("date=") > -1) {
			int beg = val.indexOf("date=") + 5;
			int nextComma = val.indexOf(",", beg);
			if (nextComma == -1)
				nextComma = val.length();
			dateFormat = val.substring(beg, nextComma);
		}
		pr("<script type='text/javascript'>");
		// Creates one calendar per field, tied to div_<name>, and stores it in
		// parent.dbform.guruFormFields under cal_<name> so the anchor's onClick can find it.
		pr("var tcal_" + parm.getName() + " = new CalendarPopup(\"div_" + parm.getName() + "\"); "
		 + "tcal_" + parm.getName() + ".showYearNavigation(); "
		 + "tcal_" + parm.getName() + ".showYearNavigationInput(); "
		 + "tcal_" + parm.getName() + ".setCssPrefix(\"KARMADBI\");  ");
		pr("parent.dbform.guruFormFields['cal_" + parm.getName() + "'] = tcal_" + parm.getName() + ";  ");
		prln("</script>");
		logger.debug("code to do alert-hello");
		// The onClick calls select with the field, the anchor id and dateFormat; return false
		// stops the '#' link from navigating.
		pr(" <A" + " HREF='#' onClick=\" " + " var cal_" + parm.getName() + " = parent.dbform.guruFormFields['cal_" + parm.getName() + "'];"
		 + " cal_" + parm.getName() + ".select(parent.dbform.document.db_info." + parm.getName() + ",'anchor_" + parm.getName() + "','" + dateFormat + "'); return false;\" " + " NAME=\"anchor_"
				+ parm.getName() + "\" ID=\"anchor_" + parm.getName() + "\">");
		prln("<img border=0 src='/karmadbi/html/images/calendar.gif'></A>");
		// This hidden, absolutely positioned div is the popup container named in the CalendarPopup
		// constructor.
		prln("<DIV ID='div_" + parm.getName() + "' STYLE=\"position:absolute;visibility:hidden;" + "background-color:white;layer-background-color:white;z-index:9;\"></DIV>");
		pr("</td></tr></table>");
	}

	/**
	 * generates select field
	 * 
	 * @param parm
	 * @param classField
	 * @param guruItem
	 * @param pl
	 */
	public void crSelect(SelectParameter parm, String classField, String guruItem, ArrayList<Parameter> pl) {
		logger.debug("crSelect:parm[]=" + parm.toString());
		String onchangeStr = "";

		// handle onchange if present
		if ((parm.getOnchange() != null) && (parm.getOnchange().equals("refresh"))) {
			String otherParams = "";
			// Collects the names of all other parameters, tab-separated; with a, b, c and this
			// select being b, the result is "a\tc". The value fetched for each one is only logged.
			for (int i = 0; i < pl.size(); i++) {
				Parameter p = pl.get(i);
				if (!p.getName().equals(parm.getName())) {
					String paramValue = karmadbireq.getParameter(p.getName(), "");
					logger.debug("crSelect:parm[]=" + p.getName() + "==>" + paramValue + "<==");
					if (otherParams.length() > 0) {
						otherParams = otherParams + "\t";
					}
					otherParams += p.getName();
				}
			}
			// guruItem and the joined names go through jsAttr because they sit in single-quoted
			// JavaScript inside a double-quoted attribute.
			onchangeStr = "onchange=\"return createGuruForm('" + jsAttr(guruItem) + "', this.name + '=' + this.options[this.selectedIndex].value, 'onchange', '" + jsAttr(otherParams) + "');\"";
		}

		pr("<select class=" + classField + " " + nv("name", parm.getName()) + onchangeStr);
		if ((parm.getValidation() != null) && (parm.getValidation().length() > 0)) {
			logger.debug("crSelect:parm[]=" + parm.getName() + "=val=>" + parm.getValidation() + "<==");
			pr(nv("validation", parm.getValidation()));
		}
		prln(">");

		// if a selected is specified all others go away
		boolean oneSelected = false;
		for (int i = 0; i < parm.size(); i++) {
			Option opt = parm.getOption(i);
			if (opt.isSelected()) {
				oneSelected = true;
				break;
			}
		}

		// create option fields
		for (int i = 0; i < parm.size(); i++) {
			Option opt = parm.getOption(i);
			prln("<option " + nv("value", opt.getValue()) + (((!oneSelected) && (opt.isDefault())) || (opt.isSelected()) ? "selected" : "") + ">" + opt.getLabel() + "</option>");
		}
		pr("</select>");
		prln(getVerifyScript(parm));
	}

	/**
	 * escapes a value for a single quoted javascript string inside an html attribute
	 * 
	 * @param s
	 * @return escaped value
	 */
	private static String jsAttr(String s) {
		// A null input gives "". Quotes, angle brackets and ampersands become \xNN escapes, so
		// neither the attribute nor a script tag can end early; backslashes are doubled, so "it's"
		// becomes "it\x27s".
		if (s == null)
			return "";
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': b.append("\\\\"); break;
			case '\'': b.append("\\x27"); break;
			case '"': b.append("\\x22"); break;
			case '<': b.append("\\x3c"); break;
			case '>': b.append("\\x3e"); break;
			case '&': b.append("\\x26"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
