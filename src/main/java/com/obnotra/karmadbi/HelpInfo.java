/*
 * Renders the help screens: run reads the htype request parameter, maps it through
 * KarmaDBiConstants.getDecode to a help action and chooses a frameset or a page. A page is the
 * common help header plus one topic template, closed by a horizontal rule. The frameset shows a
 * menu frame beside an info frame, and each frame requests this class again with its own htype.
 */
package com.obnotra.karmadbi;

public class HelpInfo extends KarmaDBiTool
{
	String helpActionStr = null;
	int helpAction = 110; // default: frameset

	public HelpInfo(KarmaDBi md)
	{
		super(md);
	}

	public void run()
	{
		initFromParameters();
		// Only the getting-started topic reads withFrame; "y" wraps that topic in the frameset
		// instead of rendering it directly.
		String withFrame = getRequest().getParameter("withFrame");
		switch (getHelpAction())
		{
			case KarmaDBiConstants.HELP_CONN:
				karmadbi.getRequest().putParameter("HelpSubMenu", ": Settings - Connection Setup");
				include("xtm/help_top.xtm");
				include("xtm/help_conn.xtm");
				endpage();
				break;
			case KarmaDBiConstants.HELP_SQL:
				karmadbi.getRequest().putParameter("HelpSubMenu", ": SQL Interface");
				include("xtm/help_top.xtm");
				include("xtm/help_sql.xtm");
				endpage();
				break;
			case KarmaDBiConstants.HELP_GURU_DESIGNER:
				karmadbi.getRequest().putParameter("HelpSubMenu", ": Guru Designer");
				include("xtm/help_top.xtm");
				include("xtm/help_pacd.xtm");
				endpage();
				break;
			case KarmaDBiConstants.HELP_GURU_INTERFACE:
				karmadbi.getRequest().putParameter("HelpSubMenu", ": Guru");
				include("xtm/help_top.xtm");
				include("xtm/help_paci.xtm");
				endpage();
				break;
			case KarmaDBiConstants.HELP_ADMIN:
				karmadbi.getRequest().putParameter("HelpSubMenu", ": Settings");
				include("xtm/help_top.xtm");
				include("xtm/help_admin.xtm");
				endpage();
				break;
			case KarmaDBiConstants.HELP_PREFS:
				karmadbi.getRequest().putParameter("HelpSubMenu", ": Settings - User Preferences");
				include("xtm/help_top.xtm");
				include("xtm/help_prefs.xtm");
				endpage();
				break;
			case KarmaDBiConstants.ACTION_NULL:
				frameset();
				break;
			case KarmaDBiConstants.HELP_GSTART:
				if(withFrame!=null && withFrame.equals("y")) {
					frameset("gstart");
				} else {
					karmadbi.getRequest().putParameter("HelpSubMenu", ": Settings - Getting Started");
					include("xtm/help_top.xtm");
					include("xtm/help_gstart.xtm");
					endpage();
				}
				break;
			// The menu frame content is included alone, without the header or closing rule.
			case KarmaDBiConstants.HELP_MENU:
				include("xtm/help_menu.xtm");
				break;
			case KarmaDBiConstants.HELP_MAIN:
				include("xtm/help_top.xtm");
				include("xtm/help_main.xtm");
				endpage();
				break;
			default:
				frameset();
				break;
		}
	}

	private void initFromParameters()
	{
		helpActionStr = getRequest().getParameter("htype");
		// When htype is missing or not recognised, helpAction keeps its earlier value and
		// setIAction records ACTION_NULL.
		Decode dec = KarmaDBiConstants.getDecode(helpActionStr);
		if (dec != null)
		{
			setHelpAction(dec.getValue());
		}
		else
			setIAction(KarmaDBiConstants.ACTION_NULL);
	}

	public void frameset()
	{
		frameset("helpmain");
	}

	/**
	 * The left frame always loads the help menu and the right frame loads the screen named by scr,
	 * such as htype=gstart.
	 */
	public void frameset(String scr)
	{
		prln("<frameset cols=\"200,*\" frameborder=\"1\" framespacing=\"2\" border=\"1\" bordercolor=\"black\">");
		prln("<frame frameborder=\"1\" name=\"helpmenu\" title=\"Menu Frame\" src=\"${CGI}?action=help&htype=helpmenu\" noscroll noresize />");

		prln("<frame frameborder=\"1\" name=\"helpinfo\" title=\"Info Frame\" src=\"${CGI}?action=help&htype="+scr+"\"/>");
		prln("</frameset>");
	}

	public void endpage()
	{
		prln("<hr>");
	}

	public int getHelpAction()
	{
		return helpAction;
	}

	public void setHelpAction(int helpAction)
	{
		this.helpAction = helpAction;
	}

}
