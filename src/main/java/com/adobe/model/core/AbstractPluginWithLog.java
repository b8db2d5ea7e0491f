/*
 * Turns exceptions into Eclipse status entries and writes them to this bundle's log, at error
 * level through newStatus or at warning level directly; getCause looks one level into the
 * exception so the status carries the underlying throwable.
 */
package com.adobe.model.core;

import fiber.core.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class AbstractPluginWithLog extends AbstractUIPlugin {
	/**
	 * Returns a CoreException's status exception, otherwise the result of a public getCause
	 * method, falling back to the exception itself: a plain exception with no cause yields itself,
	 * and null yields null.
	 */
	protected Throwable getCause(Throwable exception) {
		Throwable result = null;
		if (exception != null) {
			if (exception instanceof CoreException) {
				result = ((CoreException) exception).getStatus().getException();
			} else {
				try {
					Method method = exception.getClass().getMethod("getCause");
					Object o = method.invoke(exception);
					if (o instanceof Throwable) {
						result = (Throwable) o;
					}
				} catch (NoSuchMethodException ignored) {
				} catch (IllegalArgumentException ignored) {
				} catch (IllegalAccessException ignored) {
				} catch (InvocationTargetException ignored) {
				}
			}
			if (result == null) {
				result = exception;
			}
		}
		return result;
	}

	/**
	 * Severity is also used as the status code. A blank message is replaced by the cause's
	 * message, or by its toString when that message is null.
	 */
	protected IStatus newStatus(int severity, String message, Throwable cause) {
		return new Status(severity, getBundle().getSymbolicName(), severity,
				StringUtils.isBlank(message) ? cause.getMessage() == null ? cause.toString() : cause.getMessage()
						: message, getCause(cause));
	}

	public void log(String message, Exception cause) {
		getLog().log(newStatus(IStatus.ERROR, message, cause));
	}

	public void warn(String message, Exception cause) {
		getLog().log(new Status(IStatus.WARNING, getBundle().getSymbolicName(), 1, message, cause));
	}
}
