/*
 * Hosts an Eclipse workbench without an application or product and uses its startup to run the
 * Modeler. run registers this object as the application-context service, creates the display and
 * runs the workbench on the calling thread; postStartup starts the modeler thread, which stores
 * its status and then asks the display thread to close the workbench. run returns that status when
 * the workbench ended normally; the branding and application methods answer with nothing, empty
 * arguments or no-ops.
 */
package fiber.examples.eclipse.bundle;

import java.util.Map;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The host's part of the workbench, which no application or product supplies here: the advisor
 * (one window showing the empty perspective this class also is), and the application context the
 * E4 workbench asks the OSGi services for. Once the workbench is up, a {@link Modeler} runs on
 * another thread; the workbench closes when it is done.
 */
public class Workbench extends WorkbenchAdvisor implements IPerspectiveFactory, IApplicationContext {
	/**
	 * Set in run before the workbench starts and read by the modeler thread.
	 */
	private String[] args;
	/**
	 * volatile because the modeler thread writes it and the display thread reads it after the
	 * workbench returns; stays 1 when the modeler throws.
	 */
	private volatile int status = 1;

	/**
	 * Called by the launcher on its main thread (SWT's display thread): runs the workbench until
	 * the modeler is done.
	 *
	 * @return 0 when the modeler ran to its end
	 */
	public static int run(String[] args) {
		Workbench advisor = new Workbench();
		advisor.args = args;
		// Registered before the workbench is created, so the context service is there when the
		// workbench looks it up.
		FrameworkUtil.getBundle(Workbench.class).getBundleContext().registerService(IApplicationContext.class, advisor, null);
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, advisor);
			// Any workbench code other than RETURN_OK, such as a restart code, is returned as is
			// instead of the modeler's status.
			return code == PlatformUI.RETURN_OK ? advisor.status : code;
		} finally {
			display.dispose();
		}
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return "fiber.examples.eclipse.perspective";
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer);
	}

	@Override
	public void postStartup() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		new Thread(() -> {
			try {
				status = new Modeler(display).run(args);
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				// Posted to the display thread, where workbench calls must run; being in finally,
				// it closes the workbench after a failure too.
				display.asyncExec(() -> PlatformUI.getWorkbench().close());
			}
		}, "modeler").start();
	}

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
	}

	public Map<String, Object> getArguments() {
		// The workbench sees no command-line arguments; the real ones reach the Modeler through
		// the args field.
		return Map.of(APPLICATION_ARGS, new String[0]);
	}

	public void applicationRunning() {
	}

	public String getBrandingApplication() {
		return null;
	}

	public String getBrandingName() {
		return null;
	}

	public String getBrandingDescription() {
		return null;
	}

	public String getBrandingId() {
		return null;
	}

	public String getBrandingProperty(String key) {
		return null;
	}

	public Bundle getBrandingBundle() {
		return null;
	}

	public void setResult(Object result, IApplication application) {
	}
}
