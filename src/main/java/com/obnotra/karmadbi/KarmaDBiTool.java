/*
 * Base helper for request-handling tools. Its output, error and request/response calls forward to
 * the shared KarmaDBi given at construction. A tool reads the output format and row limit from
 * request parameters and builds the matching ResultSetViewer by reflection. It then writes
 * headers, streams results while polling isStop, and writes trailers. The stop flag belongs to
 * each instance and stays set once raised. The static encrypt and decrypt methods wrap MyCrypt
 * with a marker prefix, and main offers them as a console utility.
 */
package com.obnotra.karmadbi;

import com.obnotra.karmadbi.format.OutputFormat;
import com.obnotra.karmadbi.format.ResultSetViewer;
import com.obnotra.karmadbi.util.Console;
import com.obnotra.karmadbi.util.MyCrypt;
import com.obnotra.miniserver.server.MiniHttpRequest;
import com.obnotra.miniserver.server.MiniHttpResponse;
import com.obnotra.miniserver.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class KarmaDBiTool
    {
    private static Logger logger = Logger.getLogger(KarmaDBiTool.class);
    protected KarmaDBi karmadbi = null;
    /**
     * Set by stop(), or by isStop on a client write error; only setStop(false) clears it again.
     */
    private boolean _stop = false;
    public static final String STD_HEADER_XTM = "/xtm/stdHdr.xtm";

    public KarmaDBiTool(KarmaDBi md)
        {
        karmadbi = md;
        }

    protected void flush()
        {
        karmadbi.flush();
        }

    protected void pr(String txt)
        {
        karmadbi.pr(txt);
        }

    protected void prln(String txt)
        {
        karmadbi.prln(txt);
        }

    protected void prerror(Exception e)
        {
        karmadbi.prerror(e);
        }

    protected void prerror(Exception e, String s)
        {
        karmadbi.prerror(e, s);
        }

    protected void prerror(String s)
        {
        karmadbi.prerror(s);
        }

    protected void prln()
        {
        karmadbi.prln();
        }

    protected String getUser()
        {
        return karmadbi.getUser();
        }

    protected MiniHttpRequest getRequest()
        {
        return karmadbi.getRequest();
        }

    protected MiniHttpResponse getResponse()
        {
        return karmadbi.getResponse();
        }

    protected int getIAction()
        {
        return karmadbi.getIAction();
        }

    protected void setIAction(int i)
        {
        karmadbi.setIAction(i);
        }

    protected void setAlertMsg(String msg)
        {
        karmadbi.setAlertMsg(msg);
        }

    public void include(String file)
        {
        karmadbi.include(file);
        }

    public void fsInclude(String file)
        {
        karmadbi.fsInclude(file);
        }

    /**
     * Checking the writer's error state makes a dropped client connection count as a stop request,
     * so loops that call this end early. Once set, the flag stays true on later calls even if the
     * writer recovers.
     */
    public boolean isStop(ResultSetViewer rv)
        {
        // If error writing to the client, stop processing
        if (rv.getWriter().getPrintWriter().checkError())
            stop();
        return _stop;
        }

    public void stop()
        {
        setStop(true);
        }

    public void setStop(boolean b)
        {
        _stop = b;
        }

    /**
     * A missing or empty default_output uses the factory default. A name the factory returns null
     * for also falls back to the default, so the result is null only when the default itself is
     * null.
     */
    protected OutputFormat getOutputFormat()
        {
        String default_output = karmadbi.getRequest().getParameter("default_output");
        OutputFormat of = null;
        if (default_output != null && default_output.length() != 0)
            of = KarmaDBiFactory.getOutputFormat(default_output);
        else
            of = KarmaDBiFactory.getDefaultOutputFormat();
        if (of == null)
            {
            of = KarmaDBiFactory.getDefaultOutputFormat();
            }
        return of;
        }

    /**
     * Returns -1 when db_limit is absent or not an integer: "50" gives 50, while "abc" or "" gives
     * -1.
     */
    protected int getDbLimit()
        {
        String db_limit = karmadbi.getRequest().getParameter("db_limit");
        int limit = -1;
        if (db_limit != null)
            {
            try
                {
                limit = Integer.parseInt(db_limit);
                }
            catch (Exception e)
                {
                limit = -1;
                }
            }
        return limit;
        }

    /**
     * The format's class needs an accessible no-argument constructor. On any failure the response
     * is switched to plain text, a message naming the class is written and null is returned, so
     * callers must check for null before using the viewer.
     */
    protected ResultSetViewer getResultSetViewer(OutputFormat of)
        {
        ResultSetViewer r = null;
        try
            {
            r = (ResultSetViewer) Class.forName(of.getClassName()).newInstance();
            }
        catch (Exception e)
            {
            karmadbi.getResponse().setContentType("text/plain");
            prln("Error with format class: " + of.getClassName());
            logger.error(e);
            return null;
            }
        return r;
        }

    public void outputHeaders()
        {
        outputHeaders(true);
        }

    /**
     * The script writes the current thread name into the parent frame's kill_pid field, and flush
     * pushes it out before any results. outputTrailers(true) later resets that field to -1, so the
     * two calls should be paired with the same flag.
     */
    public void outputHeaders(boolean withJS)
        {
        include(STD_HEADER_XTM);
        include("/xtm/results_js.xtm");
        if (withJS)
            {
            prln("<Script type='text/javascript'>");
            prln("parent.dbform.document.db_info.kill_pid.value='" +
                 Thread.currentThread().getName() +
                 "';");
            prln("</Script>");
            flush();
            }
        }

    public void outputTrailers()
        {
        outputTrailers(true);
        }

    public void outputTrailers(boolean withJS)
        {
        if (withJS)
            {
            prln("<script type='text/javascript'>");
            prln("parent.dbform.document.db_info.kill_pid.value='-1';");
            prln("</script>");
            }
        prln("</html>");
        }

    /**
     * Only strings that start with the _PENC_ marker are decrypted, and the marker is removed
     * first. Null, empty or unmarked input comes back unchanged, so "abc" gives "abc". A
     * decryption error yields null, not the input.
     */
    public static final String decrypt(String encStr)
        {
        String retStr = null;

        if (encStr != null && encStr.length() > 0 && encStr.startsWith("_PENC_"))
            {
            try
                {
                retStr = MyCrypt.decrypt(encStr.substring("_PENC_".length()));
                }
            catch (Exception e)
                {
                logger.error("decrypt ERROR (" + encStr + ")");
                logger.error(e);
                retStr = null;
                }
            }
        else
            retStr = encStr;

        return retStr;
        }

    /**
     * On an encryption error the plain input comes back without the marker, so decrypt would later
     * pass it through unchanged rather than fail.
     */
    public static final String encrypt(String str)
        {
        String retStr = null;

        try
            {
            retStr = "_PENC_" + MyCrypt.encrypt(str);
            }
        catch (Exception e)
            {
            logger.error(e);
            retStr = str;
            }
        return retStr;
        }

    public static void main(String []args)
        {
        Console console = new Console();
        String ed = console.promptQuestion("Action - Decrypt(d) Decript+URLDecode(D), Encryt(e) or Encrypt+URLEncode(E): ");
        // The check ignores case, so d, D, e and E all pass; anything else exits with status -1.
        if (ed == null || (!ed.equalsIgnoreCase("e") && !ed.equalsIgnoreCase("d")))
            {
            System.err.println("Error - Action must be D or E.");
            System.exit(-1);
            }
        String str = console.promptQuestion("Data String: ");
        if (str == null || str.equals(""))
            {
            System.err.println("Error - Data String must not be blank.");
            System.exit(-1);
            }

        try
            {
            // Upper and lower case letters share a branch, so both forms of each action apply URL
            // decoding or encoding around the crypt step. Each output line shows the result
            // followed by the intermediate value in parentheses.
            switch (ed.charAt(0))
                {
                    case 'D':
                    case 'd':
                        String dec = URLDecoder.decode(str, "UTF-8");
                        System.out.println("Decrypt (" + str + ") => " + decrypt(dec) + " (" + dec + ")");
                        break;
                    case 'E':
                    case 'e':
                        String enc = encrypt(str);
                        System.out.println("Encrypt (" + str + ") => " + URLEncoder.encode(enc, "UTF-8") + " (" + enc + ")");
                        break;
                }
            }
        catch (UnsupportedEncodingException e)
            {
            e.printStackTrace();
            }
        }

    }
