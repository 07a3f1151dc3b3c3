/*
 * Lets the user pick one of the server's ticket reports as a Mylyn query, both in the query wizard
 * and in the search dialog. Building the control fetches the reports from the repository URL with
 * the repository's credentials. It fills a read-only combo with their titles and stores each
 * report id on the combo under its title. The selected title feeds the query summary and title,
 * and the id looked up from it becomes the query URL and its ticketReportId attribute. Selection
 * falls back to the saved query's id when editing, and to the first report otherwise.
 */
package com.veldato.mylyn.ui.wizard;

import com.veldato.mylyn.core.VeldatoClient;
import com.veldato.mylyn.core.VeldatoCorePlugin;
import com.veldato.mylyn.core.VeldatoPluginException;
import com.veldato.webservice.beans.TicketReportBean;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.WebLocation;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.wizards.AbstractRepositoryQueryPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Class to handle the Veldato Query
 * 
 */
public class VeldatoQueryPage extends AbstractRepositoryQueryPage {

    private static final String TITLE = "Enter query parameters";
    private static final String DESCRIPTION = "Please select one of the ticket reports created from within the Veldato Interface.";

    /**
     * Read-only combo of report titles; each title is also a data key holding that report's id.
     */
    private Combo ticketReportsField;
    /**
     * Last list fetched from the server; null until a fetch succeeds, and left unchanged when a
     * fetch fails or is canceled.
     */
    List<TicketReportBean> ticketReports;

    public VeldatoQueryPage(TaskRepository repository, IRepositoryQuery query) {
        super(TITLE, repository, query);
        setTitle(TITLE);
        setDescription(DESCRIPTION);
    }

    public VeldatoQueryPage(TaskRepository repository) {
        // Used by the search page, which has no saved query.
        this(repository, null);
    }

    @Override
    public void applyTo(IRepositoryQuery query) {
        query.setSummary(ticketReportsField.getText());

        // The id comes from the combo's data under the shown title, so for report 12 the URL
        // becomes /ticket_reports/12/generate.xml and the attribute is 12.
        String ticketReportId = getTicketReportId();
        query.setUrl("/ticket_reports/" + ticketReportId + "/generate.xml");
        query.setAttribute("ticketReportId", ticketReportId);
    }

    @Override
    public void createControl(Composite parent) {
        Composite control = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        control.setLayoutData(gd);
        // Four columns: the label takes one and the combo spans the other three, filling one row.
        GridLayout layout = new GridLayout(4, false);
        control.setLayout(layout);

        ticketReportsField = createComboControl(control, "Select a Ticket Report: ");

        setControl(control);
        // Loads the reports right away from the repository's own URL, since null is passed.
        updateTicketReports(null);
    }

    private Combo createComboControl(Composite parent, String labelText) {
        if (labelText != null) {
            Label label = new Label(parent, SWT.LEFT);
            label.setText(labelText);
        }
        final Combo combo = new Combo(parent, SWT.READ_ONLY);
        final GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalSpan = 3;
        combo.setLayoutData(gd);
        combo.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Refreshes Finish so it follows the current selection; the search dialog has no
                // wizard container.
                if (getContainer() != null) {
                    getContainer().updateButtons();
                }
            }
        });
        return combo;
    }

    @Override
    public String getQueryTitle() {
        // The repository label is appended in parentheses with no space, so report Open on
        // repository Main gives Open(Main).
        return ticketReportsField.getText() + "(" + getTaskRepository().getRepositoryLabel() + ")";
    }

    /**
     * Loads the ticket reports from Veldato into the ticket report combo
     * 
     * @param url
     */
    private void updateTicketReports(String url) {
        // A null url means the repository's stored URL.
        if (url == null) {
            url = getTaskRepository().getRepositoryUrl();
        }

        // Old entries are cleared first so that a reload never stacks titles.
        if (ticketReportsField.getItemCount() > 0) {
            ticketReportsField.removeAll();
        }

        final AuthenticationCredentials credentials = getTaskRepository().getCredentials(
        AuthenticationType.REPOSITORY);

        final WebLocation location = new WebLocation(url, credentials.getUserName(), credentials.getPassword());

        try {
            IRunnableWithProgress runnable = new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        try {
                            VeldatoClient client = new VeldatoClient(location);
                            ticketReports = client.getTicketReports(monitor);
                        } catch (VeldatoPluginException e) {
                            throw new InvocationTargetException(e);
                        }
                }
            };
            if (getContainer() != null) {
                // In a wizard the fetch runs forked and cancelable in the wizard's progress area;
                // the search dialog has no container, so the workbench busy cursor is used
                // instead.
                getContainer().run(true, true, runnable);
            } else {
                IProgressService service = PlatformUI.getWorkbench().getProgressService();
                service.busyCursorWhile(runnable);
            }
        } catch (InvocationTargetException e) {
            // The server error is unwrapped and logged, and the combo is left empty.
            StatusHandler.log(VeldatoCorePlugin.toStatus(e.getCause(), getTaskRepository()));
            return;
        } catch (InterruptedException e) {
            // canceled
            return;
        }

        if (ticketReports != null) {
            String selectedTicketReportTitle = ticketReportsField.getText();
            String selectedTicketReportId = (String) ticketReportsField.getData(selectedTicketReportTitle);
            // A saved query being edited keeps its report selected.
            if (selectedTicketReportId == null && getQuery() != null) {
                selectedTicketReportId = getQuery().getAttribute("ticketReportId");
            }
            // Titles are data keys, so if two reports share a title the later one's id is the one
            // stored under it.
            for (TicketReportBean ticketReport : ticketReports) {
                ticketReportsField.add(ticketReport.getTicketReportTitle());
                ticketReportsField.setData(ticketReport.getTicketReportTitle(), ticketReport.getTicketReportId());
            }
            selectTicketReport(selectedTicketReportId);
        }
    }

    private String getTicketReportId() {
        return (String) ticketReportsField.getData(ticketReportsField.getText());
    }

    /**
     * With a null id the first entry is selected. Otherwise the report list is scanned in the
     * order the combo was filled, so the list index equals the combo index, and an id that is not
     * found leaves the selection unchanged.
     */
    private void selectTicketReport(String selectedTicketReportId) {
        if (selectedTicketReportId == null) {
            ticketReportsField.select(0);
        }
        int selectedTicketReportIndex = 0;
        for (TicketReportBean ticketReport : ticketReports) {
            if (ticketReport.getTicketReportId().equals(selectedTicketReportId)) {
                ticketReportsField.select(selectedTicketReportIndex);
                break;
            } else {
                selectedTicketReportIndex++;
            }
        }
    }
}
