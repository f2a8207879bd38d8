/*
 * Lays out notices onto printed pages and prints them through the Java printing API, from one
 * shared instance. printNotices or printSingleNotice fill the notice list, reset the page cache
 * and cursor, show the print dialog and start the job, which then calls print for each page index,
 * possibly more than once. print stacks as many notice panels as fit on a page and records each
 * page's panels in a NoticePageInfo, so that a repeated call for the same page redraws exactly the
 * same panels. printTable prints a table directly and shares only the print attribute set.
 */
package uk.co.privevel.pdv.controller;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JTable;

import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.codes.DialogCode;
import uk.co.privevel.pdv.config.PrintingConfig;
import uk.co.privevel.pdv.data.parser.ImportParseException;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.NoticeDetailPanel;

/**
 *
 * This class is the system's printing controller
 * It implements the Printable interface, which the Java printing API calls
 * to print a "page" of data
 *
 */

public class Printing implements Printable {

    private static Printing instance;

    public static synchronized Printing getInstance() {
      if (instance==null) {
         instance=new Printing();
      }
      return instance;
   }

   private List<Notice> notices;
   /**
    * Shared by every print call here, so choices the user makes in one print dialog are carried
    * into the next job.
    */
   private PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();


   /**
    * One entry per page index already laid out; its size tells print whether a page is new or is
    * being requested again.
    */
   private Vector<NoticePageInfo> noticesOnPage;

   /**
    * Cursor into notices: the next notice to place on a new page.
    */
   private int noticeIndex;
   private boolean oneNoticePerPage;
   private boolean oneEmployeePerPage;
   /**
    * Reduce all panels to this scaling factor, to get some whitespace at the edge
    * of the printout
    */
   public static final double SCALING_FACTOR = 0.99;
   /**
    * Vertical gap between stacked panels, in panel units before scaling.
    */
   private static final int GAP = 10;

   /**
    * Skips the count warning and sorting, and uses whatever oneNoticePerPage and
    * oneEmployeePerPage values the last printNotices call left in this shared instance.
    */
   public void printSingleNotice(Notice notice) throws PrinterException {
      this.notices=new ArrayList<Notice>(1);
      notices.add(notice);
       noticesOnPage = new Vector<NoticePageInfo>();
       noticeIndex=0;
       PrinterJob job = PrinterJob.getPrinterJob();
       job.setPrintable(this);
       // Nothing is printed if the user cancels the dialog.
       if (job.printDialog(aset)) {
           job.print(aset);
       }
   }

   public void printTable(JTable table, MessageFormat header, MessageFormat footer) throws PrinterException {
        // Leaves layout to JTable itself, fitting columns to the page width, showing the print
        // dialog and printing interactively.
        table.print(JTable.PrintMode.FIT_WIDTH, header, footer, true, aset, true);
    }

    /**
    * Print a list of notices
    *
     * @throws PrinterException if there is a problem during printing
    */
   public void printNotices(List<Notice> notices, Component parentPanel) throws PrinterException {
      // The caller's list is kept, not copied, so the optional sort below reorders it in place.
      this.notices=notices;
       PrintingConfig printingConfig = PrintingConfig.getInstance();
       boolean warnTooManyNotices = printingConfig.isWarnTooManyNotices();
      int tooManyNotices=printingConfig.getNumberForWarning();
      int numberOfNotices=this.notices.size();
       // Prints straight away when warnings are off or the count is at or under the threshold;
       // with a threshold of 50 and 80 notices the user is asked, and their answer decides.
       boolean letsDoThis=!warnTooManyNotices || numberOfNotices<=tooManyNotices;
       if (!letsDoThis) {
          letsDoThis=Messages.showOptionMessage(DialogCode.PRINT_TOO_MANY, PAYEDesktopViewer.Screen.NOTICE_DETAIL, parentPanel,
                "printing.toomanynoticesquestion",String.valueOf(numberOfNotices));
      }
      if (letsDoThis) {
         this.oneNoticePerPage=printingConfig.isOneNoticePerPage();
         this.oneEmployeePerPage= printingConfig.isPageBreakForNewName();
         boolean sort=printingConfig.isSortByEmployeeName();
         // Without sorting, the page break on a new name compares only neighbours in list order,
         // so one name can appear on several separated pages.
         if (sort) Collections.sort(this.notices, Notice.employeeNameComparator);
          // Reset before each job so page indexes from an earlier job are not treated as repeats.
          noticesOnPage = new Vector<NoticePageInfo>();
          noticeIndex=0;
          PrinterJob job = PrinterJob.getPrinterJob();
          job.setPrintable(this);
          if (job.printDialog(aset)) {
              job.print(aset);
          }
      }
   }

   /** this is the main print method. It is called by the JavaAPI print driver
    *
    * @param g The graphics context on which to draw (this is a printer context)
    * @param pf the page format
    * @param pageIndex the index of the current page we are printing on
    * @return Printable.NO_SUCH_PAGE if we are on a later page index than we want
    * to deal with, Printable.PAGE_EXISTS otherwise.
    * @throws PrinterException if there is a problem printing
    */
   public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {

      // A page index already in noticesOnPage is a repeat request for a page laid out earlier; an
      // unseen index once the cursor is past the last notice ends the job, so an empty list prints
      // no pages.
      boolean recall=noticesOnPage.size()>=pageIndex+1;
       if (!recall) {
         if (noticeIndex>=notices.size()) return Printable.NO_SUCH_PAGE;
      }

      NoticePageInfo noticePageInfo = null;
       if (recall) {
         noticePageInfo =noticesOnPage.get(pageIndex);
         // Rewinds the cursor by the page's notice count so the redraw walks the same notices and
         // leaves the cursor where it was.
         noticeIndex -= noticePageInfo.getNoticesOnPage();
      }

      Graphics2D g2d = (Graphics2D)g;
      // Moves the origin to the printable area so drawing at 0,0 lands inside the margins.
      g2d.translate(pf.getImageableX(),pf.getImageableY());

      double pageWidth = pf.getImageableWidth();
      double pageHeight = pf.getImageableHeight();


      boolean cannotPrintMore=false;

      Notice notice = null;

       int componentsIndex =0;
      JComponent componentToPrint = null;
      NoticeDetailPanel noticeDetailPanel = null;
      if (!recall) {
         noticePageInfo =new NoticePageInfo();
      }

      double availableHeight = pageHeight;

      Notice lastNotice=null;

      //the scale factor of the last panel that was drawn
      double oldScaleFactor=1.0d;

      while(!cannotPrintMore) {
         notice=notices.get(noticeIndex);

         // With a page break per name, a notice whose employee name differs from the previous one
         // on this page is left for the next page.
         if (lastNotice!=null && oneEmployeePerPage) {
            if (Notice.employeeNameComparator.compare(lastNotice,notice)!=0) {
               cannotPrintMore=true;
                continue;
            }
         }


         if (recall) {
            componentToPrint = noticePageInfo.getComponentToPrint(componentsIndex);
            componentsIndex++;
         } else {
             try {
                 noticeDetailPanel = new NoticeDetailPanel(notice, true);
                 componentToPrint = noticeDetailPanel.getComponentToPrint();

             } catch (NoticeDetailPanel.XSLTransformException e) {
                 // Transform and parse failures are rethrown as PrinterException with the original
                 // as cause, so they propagate out of job.print.
                 PrinterException pe = new PrinterException("Error doing XSL transform");
                 pe.initCause(e);
                 throw pe;
             } catch (ImportParseException e ) {
                 PrinterException pe = new PrinterException("Error parsing notice data");
                 pe.initCause(e);
                 throw pe;
             }
         }

         int panelWidth = componentToPrint.getWidth();
         int panelHeight = componentToPrint.getHeight();

         // An editor pane's height is not measured, so it counts as one unit high; it is drawn
         // only as the first panel on a page.
         if (componentToPrint instanceof JEditorPane) {
            //We can't tell how high that thing will be, so say it's one pixel
            //It's probably 1 page high
            panelHeight=1;
            if (lastNotice!=null) cannotPrintMore=true;
         }

         if (!cannotPrintMore) {

            double scaleFactor = 1.0d;

            if (lastNotice == null) {
               // The first panel on a page is fitted to both width and height, later ones to width
               // only; a 468 by 648 page and a 600 by 400 panel give min(0.78, 1.62) = 0.78, then
               // 0.7722 after SCALING_FACTOR, so 308.88 units tall.
               scaleFactor = Math.min(pageWidth / panelWidth, pageHeight / panelHeight);
            } else {
               scaleFactor = (pageWidth / panelWidth);
            }
            scaleFactor *= SCALING_FACTOR;

            double printedHeight = panelHeight * scaleFactor;

            // The first panel is always drawn, so every page holds at least one notice; later
            // panels must fit the remaining height.
            if (lastNotice == null || printedHeight < availableHeight) {

               // Graphics2D.scale compounds with the current transform, so dividing by the
               // previous factor makes the net scale equal scaleFactor; going from 0.7722 to 0.8
               // applies 0.8 / 0.7722.
               double adjustedScaleFactor = (scaleFactor / oldScaleFactor);
               g2d.scale(adjustedScaleFactor, adjustedScaleFactor);
               componentToPrint.printAll(g);

                if (!recall) {
                  noticePageInfo.addComponentToPrint(componentToPrint);
               } else {
                  // On a repeat the page stops once all stored components are drawn, matching the
                  // first layout.
                  if (componentsIndex >= noticePageInfo.getNoticesOnPage()) cannotPrintMore=true;
               }
               lastNotice = notice;
               noticeIndex++;

               // An editor pane always ends its page, as do the one-per-page setting and the end
               // of the list.
               if (noticeIndex >= notices.size() || oneNoticePerPage || componentToPrint instanceof JEditorPane) {
                  cannotPrintMore=true;
               }

               if (!cannotPrintMore) {
                  availableHeight -= printedHeight;
                  // The gap is charged at the current scale, in the same units as printedHeight.
                  availableHeight -= (GAP*scaleFactor);
                  oldScaleFactor = scaleFactor;
                  lastNotice=notice;
                  // Translation happens in the already scaled coordinates, so moving by panel
                  // units drops the origin by printedHeight plus the scaled gap.
                  g2d.translate(0,panelHeight+GAP);
               }

            } else {
               // A panel that does not fit is not consumed; the cursor stays on it so it opens the
               // next page.
               cannotPrintMore=true;
            }
         }
      }

      if (!recall) {
         // Stores the layout so a repeat call for this page index can redraw it.
         noticesOnPage.add(noticePageInfo);
      }

      return Printable.PAGE_EXISTS;
   }


    /**
     * Layout record for one page: the components drawn, in order, and their count, which
     * addComponentToPrint keeps equal to the list size.
     */
    static class NoticePageInfo {

        private int noticesOnPage =0;

        private Vector<JComponent> componentsToPrint;

        NoticePageInfo() {
            this.componentsToPrint = new Vector<JComponent>();
        }

        public int getNoticesOnPage() {
            return noticesOnPage;
        }

        public void setNoticesOnPage(int noticesOnPage) {
            this.noticesOnPage = noticesOnPage;
        }

        public JComponent getComponentToPrint(int index) {
            return componentsToPrint.get(index);
        }

        public void addComponentToPrint(JComponent componentToPrint) {
            this.componentsToPrint.add(componentToPrint);
            noticesOnPage++;
        }
    }
}
