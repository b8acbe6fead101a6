package com.obnotra.karmadbi;

import com.obnotra.karmadbi.format.IndexedPrintWriter;
import com.obnotra.karmadbi.login.EmbededAppUserLogin;
import com.obnotra.karmadbi.login.KarmaDBiLogin;
import com.obnotra.karmadbi.login.RemoteUserLogin;
import com.obnotra.karmadbi.login.StandardLogin;
import com.obnotra.karmadbi.login.WebLogin;
import com.obnotra.karmadbi.util.MailSender;
import com.obnotra.miniserver.key.KeyReader;
import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.server.MiniHttpResponse;
import com.obnotra.miniserver.server.MiniHttpServer;
import com.obnotra.miniserver.server.MiniServlet;
import com.obnotra.miniserver.server.MiniServletConfig;
import com.obnotra.miniserver.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Web UI servlet: verifies the key, logs the user in and runs the requested action, writing
 * HTML from the xtm templates through MyOutputTranslator.
 */

public class KarmaDBi extends MiniServlet {
	private static Logger logger = Logger.getLogger( KarmaDBi.class );

	/**
	 * Static: set once by init and shared by every instance, like the statistics, the running
	 * actions and the jar the templates are read from.
	 */
	private static MiniServletConfig msc = null;
	private static KarmaDBiStatistics karmaStatistics = new KarmaDBiStatistics();
	private static KarmaDBiDeputy deputy = null;
	private static String jarFile = null;

	/**
	 * Running actions. The pool threads add and remove while the Deputy and the kill requests read,
	 * so each call holds the list's lock; get past the end gives null, as the readers expect.
	 */
	public static final ArrayList<KarmaDBiRegistration> register = new ArrayList<KarmaDBiRegistration>() {
		private static final long serialVersionUID = 1L;
		public synchronized boolean add( KarmaDBiRegistration r ) { return super.add( r ); }
		public synchronized boolean remove( Object r ) { return super.remove( r ); }
		public synchronized KarmaDBiRegistration get( int i ) { return i < super.size() ? super.get( i ) : null; }
		public synchronized int size() { return super.size(); }
	};

	private String User = null;
	private int iAction = KarmaDBiConstants.ACTION_NULL;
	private String alertMsg = "";
	private boolean ready = false;
	private volatile boolean _stop = false;
	private MiniHttpRequest Request;
	private MiniHttpResponse Response;
	private KeyReader keyReader = null;
	DBAction dbAction = null;
	Browser browser = null;

	@Override
	public void doGet(MiniHttpRequest request, MiniHttpResponse response) {
		begin( request, response );
		if ( ! verifyKey() ) {
			String reason = keyReader == null || keyReader.getReason() == null ? "Invalid KarmaDBi key" : keyReader.getReason();
			prln( "<html><head><title>KarmaDBi</title></head><body>" );
			prln( "<h2>KarmaDBi key check failed</h2>" );
			prln( "<p>" + reason + "</p>" );
			prln( "</body></html>" );
			return;
		}
		doKarmaDBi();
	}

	/**
	 * Stores the request and response, installs the translator that runs ${...} in all output and
	 * counts the request.
	 */
	void begin(MiniHttpRequest request, MiniHttpResponse response) {
		my_init( request, response );
		getResponse().getWriter().setOutputTranslator( new MyOutputTranslator( this ) );
		getKarmaStatistics().incrementRequests();
	}

	/**
	 * Everything after the key check: login, registration and the action.
	 */
	void doKarmaDBi() {
		String action = getRequest().getParameter( "action" );
		Decode decode = KarmaDBiConstants.getDecode( action );
		setIAction( decode == null ? KarmaDBiConstants.ACTION_UNKNOWN : decode.getValue() );
		logger.debug( "KarmaDBi action=" + action + " iAction=" + getIAction() );

		// The reset pages are for users who cannot log in.
		if ( KarmaDBiProperties.getBooleanProperty( "AllowPasswordReset" ) && passwordReset() ) {
			return;
		}

		KarmaDBiLogin login = getLogin();
		if ( getIAction() == KarmaDBiConstants.ACTION_LOGOUT ) {
			login.logout();
			// WebLogin answers its logout itself (401).
			if ( getResponse().getHttpExchange().getResponseCode() == -1 ) {
				include( "xtm/login.xtm" );
			}
			return;
		}
		if ( ! login.login() ) {
			return;
		}
		setUser( login.getUser() );
		KarmaDBiFactory.setUserLastAccess( getUser(), getRequest().getHttpExchange().getRemoteAddress().getAddress().getHostAddress() );

		String queryId = getRequest().getParameter( "query_id" );
		if ( queryId == null ) {
			queryId = "N/A";
		}
		KarmaDBiRegistration karmadbiRegistration = new KarmaDBiRegistration( getUser(), action, Thread.currentThread(), this, queryId );
		register.add( karmadbiRegistration );
		try {
			switch ( getIAction() ) {
			case KarmaDBiConstants.ACTION_NULL:
			case KarmaDBiConstants.ACTION_FRAME:
				frameset();
				break;
			case KarmaDBiConstants.ACTION_SQL:
			case KarmaDBiConstants.ACTION_GURU:
			case KarmaDBiConstants.ACTION_KARMADBI:
			case KarmaDBiConstants.ACTION_GURUD:
				((MyOutputTranslator) getResponse().getWriter().getOutputTranslator()).do_action();
				break;
			case KarmaDBiConstants.ACTION_RUN:
				dbAction = new DBAction( this );
				dbAction.doAction();
				if ( dbAction.getForwardPage() != null ) {
					include( dbAction.getForwardPage() );
				}
				break;
			case KarmaDBiConstants.ACTION_KILL:
				kill( getRequest().getParameter( "kill_pid" ) );
				break;
			case KarmaDBiConstants.ACTION_ADMIN:
				new AdminConsole( this ).run();
				break;
			case KarmaDBiConstants.ACTION_BROWSE:
				browser = new Browser( this );
				browser.action();
				break;
			case KarmaDBiConstants.ACTION_HELP:
				new HelpInfo( this ).run();
				break;
			case KarmaDBiConstants.ACTION_GURUIMAGE:
				guruImage( getRequest().getParameter( "file" ) );
				break;
			case KarmaDBiConstants.ACTION_PAGED_DATA:
				pagedData( getRequest().getParameter( "pdid" ), Integer.parseInt( getRequest().getParameter( "page" ) ), Integer.parseInt( getRequest().getParameter( "rows" ) ) );
				break;
			default:
				prerror( "Unknown action: " + action );
				break;
			}
		} finally {
			register.remove( karmadbiRegistration );
		}
	}

	/**
	 * The login class named by the LoginType property; StandardLogin when unset or unknown.
	 */
	private KarmaDBiLogin getLogin() {
		String loginType = KarmaDBiProperties.getProperty( "LoginType" );
		if ( loginType == null )                           return new StandardLogin( this );
		if ( loginType.equalsIgnoreCase( "web" ) )          return new WebLogin( this );
		if ( loginType.equalsIgnoreCase( "remoteuser" ) )   return new RemoteUserLogin( this );
		if ( loginType.equalsIgnoreCase( "karmadbiuser" ) ) return new EmbededAppUserLogin( this );
		return new StandardLogin( this );
	}

	/**
	 * Main page: the SQL form above, the results below.
	 */
	private void frameset() {
		prln( "<html><head><title>KarmaDBi</title></head>" );
		prln( "<frameset id=\"karmadbiframes\" rows=\"45%,*\">" );
		prln( "<frame name=\"dbform\" title=\"SQL Frame\" src=\"${CGI}?action=sql\"/>" );
		prln( "<frame name=\"results\" title=\"Results Frame\" src=\"about:blank\"/>" );
		prln( "</frameset></html>" );
	}

	/**
	 * A guru chart (KarmaDBiChart's JPEG) from the chart folder.
	 */
	private void guruImage( String file ) {
		if ( file == null || file.contains( ".." ) ) {
			getResponse().notFound( file );
			return;
		}
		File f = new File( KarmaDBiProperties.getChartDir(), file );
		try ( FileInputStream fis = new FileInputStream( f ) ) {
			getResponse().setContentLength( f.length() );
			getResponse().getWriter().writeHeaders( "image/jpeg", file );
			sendBytes( fis, getResponse().getOutputStream(), getResponse().getWriter().getPrintWriter() );
		} catch ( FileNotFoundException e ) {
			getResponse().notFound( file );
		} catch ( Exception e ) {
			logger.error( e );
		}
	}

	/**
	 * One page of a paged guru data set, as DBAction.runGuru wrote it with IndexedPrintWriter:
	 * the first record (label, table and headings), the page's rows, and the last record that
	 * closes the table. returnIndexedData puts it in the data set's div.
	 */
	private void pagedData( String pdid, int page, int rows ) {
		String uid = getUser();
		if ( "karmadbiuser".equals( KarmaDBiProperties.getProperty( "LoginType" ) ) ) {
			uid = uid + "_" + getRequest().getHttpExchange().getRemoteAddress().getAddress().toString();
		}
		IndexedPrintWriter ipw = new IndexedPrintWriter( KarmaDBiProperties.getPagedDir(), uid + "_" + pdid, "r" );
		try {
			ipw.open();
		} catch ( IOException e ) {
			prerror( "No paged data" );
			return;
		}
		// The records are written data, so nothing in them is translated.
		getResponse().getWriter().suspendTranslation();
		try {
			int records = (int) ipw.getRereadHeaderRows();
			int first = ( page - 1 ) * rows + 2;
			pr( ipw.getRows( 1, 1 )[0] );
			if ( first < records ) {
				for ( String row : ipw.getRows( first, Math.min( rows, records - first ) ) ) {
					pr( row );
				}
			}
			if ( records > 1 ) {
				pr( ipw.getRows( records, 1 )[0] );
			}
		} catch ( IOException e ) {
			prerror( e );
		} finally {
			ipw.close();
		}
	}

	/**
	 * Stops the action running on the thread with this name.
	 */
	private void kill( String pid ) {
		ArrayList<KarmaDBiRegistration> al = getRegistration();
		for ( int i = 0; i < al.size(); i++ ) {
			KarmaDBiRegistration mr = al.get( i );
			if ( mr != null && mr.getThread().getName().equals( pid ) ) {
				mr.getKarmaDBi().stop();
				mr.getThread().interrupt();
				logger.debug( "kill: " + pid );
			}
		}
		prln( "<html><body>Stop requested</body></html>" );
	}

	/**
	 * req_passwd_reset asks for the id, sub_passwd_reset mails a link with a reset code to the
	 * user's address, reset_passwd (the link) takes the new password.
	 * @return false when the action is not one of these
	 */
	private boolean passwordReset() {
		String user = getRequest().getParameter( "user" );
		switch ( getIAction() ) {
		case KarmaDBiConstants.ACTION_REQ_PASSWD_RESET:
			resetPage( "Enter your KarmaDBi ID", "sub_passwd_reset", "KarmaDBi ID: <input type=text name=user>" );
			return true;
		case KarmaDBiConstants.ACTION_SUB_PASSWD_RESET:
			UserInfo ui = user == null ? null : getUserInfo( user );
			if ( ui == null ) {
				resetPage( "KarmaDBi ID Unknown", "sub_passwd_reset", "KarmaDBi ID: <input type=text name=user>" );
				return true;
			}
			String code = UUID.randomUUID().toString();
			ui.setPasswordResetCode( code );
			KarmaDBiFactory.saveUserList();
			// the server's configured name, as in the new-user mail, not the request's Host header
			String link = "http://" + MiniHttpServer.config.getServerName() + ":" + MiniHttpServer.config.getPort() + KarmaDBiProperties.getProperty( "CGI" )
					+ "?action=reset_passwd&code=" + code;
			new MailSender().sendMessage( ui.getEmail(), ui.getEmail(), KarmaDBiProperties.getProperty( "MailHost" ), "KarmaDBi Password Reset",
					"KarmaDBi password reset for " + ui.getUser() + " - set a new password here:\n\n\t" + link, false );
			prln( "<html><body><p>A password reset link was mailed to the address of " + ui.getUser() + ".</p></body></html>" );
			return true;
		case KarmaDBiConstants.ACTION_RESET_PASSWD:
			String token = getRequest().getParameter( "code" );
			String passwd = getRequest().getParameter( "passwd" );
			UserInfo tui = token == null || token.equals( "" ) ? null : KarmaDBiFactory.getUserInfoByToken( token );
			if ( tui == null ) {
				resetPage( "Invalid or used reset code - request a new one", "sub_passwd_reset", "KarmaDBi ID: <input type=text name=user>" );
				return true;
			}
			String form = "<input type=hidden name=code value=\"" + token + "\">New Password: <input type=password name=passwd>"
					+ " Again: <input type=password name=passwd2>";
			if ( passwd == null ) {
				resetPage( "New password for " + tui.getUser(), "reset_passwd", form );
				return true;
			}
			if ( passwd.equals( "" ) || ! passwd.equals( getRequest().getParameter( "passwd2" ) ) ) {
				resetPage( "The passwords are empty or do not match", "reset_passwd", form );
				return true;
			}
			tui.setPasswordResetCode( "" );
			KarmaDBiFactory.resetUserLogin( tui.getUser(), passwd );
			getRequest().putParameter( "user", tui.getUser() );
			getRequest().putParameter( "login_message", "Password changed - please log in." );
			include( "xtm/login.xtm" );
			return true;
		default:
			return false;
		}
	}

	private void resetPage( String msg, String action, String fields ) {
		prln( "<html><head><title>KarmaDBi Password Reset</title>${!include_css}</head><body>" );
		prln( "<h3>" + msg + "</h3>" );
		prln( "<form method=post action=\"${CGI}\"><input type=hidden name=action value=" + action + ">" );
		prln( fields + " <input type=submit value=Submit></form>" );
		prln( "</body></html>" );
	}

	public void my_init(MiniHttpRequest request, MiniHttpResponse response) {
		Request = request;
		Response = response;
	}

	/**
	 * The licence check: a missing or undecodable key, or any failure, is false.
	 */
	public boolean verifyKey() {
		try {
			keyReader = new KeyReader( getServletConfig().getInitParameter( "karmadbiKey" ) );
			return keyReader.validate();
		} catch ( Exception e ) {
			logger.error( "Key check: " + e );
			return false;
		}
	}

	/**
	 * A template from the jar that holds xtm/sql.xtm, else from the KarmaDBiHomeDir folder.
	 */
	public void include( String file ) {
		if ( jarFile != null ) {
			getResponse().include( file, jarFile );
		} else {
			getResponse().include( KarmaDBiProperties.getKarmaDBiHome( file ) );
		}
	}

	/**
	 * A file below the info folder, e.g. drivers/MySql/sql.xtm.
	 */
	public void fsInclude( String file ) {
		getResponse().include( KarmaDBiProperties.getInfoDir( file ) );
	}

	public void setAlertMsg( String msg ) {
		alertMsg = msg;
	}

	public String getAlertMsg() {
		return( alertMsg );
	}

	/**
	 *
	 * Flush buffer
	 */
	public void flush() {
		Response.getWriter().flush();
	}

	/**
	 * Print to Output Buffer
	 *
	 * @param s
	 */
	public void pr( String s ) {
		Response.getWriter().print( s );
	}

	public void prln( String s ) {
		Response.getWriter().println( s );
	}

	public void prln() {
		Response.getWriter().println();
	}

	/**
	 * Send output to the web page for Exception Errors
	 *
	 * @param Ex     Exception
	 * @param errMsg Error Message for Exception
	 */
	public void prerror( Exception Ex, String errMsg ) {
		Response.setContentType( "text/html" );
		Response.getWriter().prerror( Ex, errMsg );
	}

	public void prerror( Exception Ex ) {
		Response.setContentType( "text/html" );
		Response.getWriter().prerror( Ex );
	}

	public void prerror( String errMsg ) {
		Response.setContentType( "text/html" );
		Response.getWriter().prerror( errMsg );
	}

	@Override
	public boolean isReady() {
		return( ready );
	}

	public static MiniServletConfig getServletConfig() {
		return( msc );
	}

	public static ArrayList<KarmaDBiRegistration> getRegistration() {
		return( register );
	}

	public KarmaDBiStatistics getKarmaStatistics() {
		return( karmaStatistics );
	}

	/**
	 * User Account Name
	 *
	 * @return the user account name
	 */
	public String getUser() {
		return( User );
	}

	public void setUser( String user ) {
		User = user;
	}

	public MiniHttpRequest getRequest() {
		return( Request );
	}

	public MiniHttpResponse getResponse() {
		return( Response );
	}

	/**
	 * The decoded action (KarmaDBiConstants.ACTION_*).
	 */
	public int getIAction() {
		return( iAction );
	}

	public void setIAction( int i ) {
		iAction = i;
	}

	public UserInfo getUserInfo() {
		return( KarmaDBiFactory.getUserInfo( getUser() ) );
	}

	public UserInfo getUserInfo( String user ) {
		return( KarmaDBiFactory.getUserInfo( user ) );
	}

	/**
	 * Real "Real-Time" management
	 * true=stop, false=continue
	 * @return
	 */
	public boolean isStop() {
		// A failed write, for example after the client has gone, turns into a stop. Before the
		// headers are sent, checkError's flush always fails, so it is asked only after them.
		if ( getResponse().isHeadersWriten() && getResponse().getWriter().getPrintWriter().checkError() ) {
			stop();
		}
		return( _stop );
	}

	public void stop() {
		setStop( true );
		if ( dbAction != null )
			dbAction.stop();
	}

	public void setStop( boolean tf ) {
		_stop = tf;
	}

	@Override
	public void init( MiniServletConfig config ) {
		msc = config;
		KarmaDBiProperties.init( config );
		jarFile = KarmaDBiFileRequest.getJarFile( "xtm/sql.xtm" );
		synchronized ( KarmaDBi.class ) {
			if ( deputy == null ) {
				deputy = new KarmaDBiDeputy();
				deputy.setDaemon( true );
				deputy.start();
			}
		}
		ready = true;
	}
}
