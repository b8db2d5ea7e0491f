/*
 * Dialog that lists resources grouped under string keys in a checkable tree, with a file name
 * column and a project-relative folder column, and lets the user pick which ones to delete. Check
 * marks start from the preselection map, can be changed one by one or with the select-all and
 * deselect-all buttons, and are read back into a list only when OK is pressed. The two inner
 * classes adapt the map to the tree: each map entry becomes a parent row and its resource list
 * becomes its children.
 */
package com.adobe.model.core.generators.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class FileSelectionForDeletionDialog extends Dialog {

	private static final int DIALOG_WIDTH = 600;
	private static final int DIALOG_HEIGHT = 450;

	/**
	 * Group label to the resources shown under it; this map is also the viewer input.
	 */
	private Map<String, List<IResource>> filesToDelete;

	/**
	 * Resources to start checked, per group. Each key of filesToDelete is looked up here and its
	 * list used directly, so every group needs a list in this map.
	 */
	private Map<String, List<IResource>> preSelectedFilesForDeletion;

	/**
	 * Stays null until OK is pressed, so after Cancel getSelectedFiles returns null.
	 */
	private List<IResource> fSelectedFileNames;

	private ContainerCheckedTreeViewer fFilesTreeViewer;

	public FileSelectionForDeletionDialog(Shell parentShell, Map<String, List<IResource>> filesToDelete, Map<String, List<IResource>> preSelectedFilesForDeletion) {
		super(parentShell);
		this.preSelectedFilesForDeletion = preSelectedFilesForDeletion;
		this.filesToDelete = filesToDelete;
	}

	/**
	 * The selection is captured before super.okPressed closes the dialog, because closing disposes
	 * the tree it reads.
	 */
	protected void okPressed() {
		saveFilesSelected();
		super.okPressed();
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.FileSelectionForDeletionDialog_0);
	}

	protected Point getInitialSize() {
		return new Point(DIALOG_WIDTH, DIALOG_HEIGHT);
	}

	protected Control createDialogArea(Composite parent) {
		Composite mainComposite = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(mainComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		container.setLayout(gridLayout);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
		container.setLayoutData(gd_container);

		Label titleLabel = new Label(container, SWT.WRAP);
		titleLabel.setText(Messages.FileSelectionForDeletionDialog_1);
		GridData gd_title = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd_title.horizontalSpan = 2;
		titleLabel.setLayoutData(gd_title);

		Label spacer = new Label(container, SWT.WRAP);
		spacer.setText(""); //$NON-NLS-1$
		GridData gd_spacer = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd_spacer.horizontalSpan = 2;
		spacer.setLayoutData(gd_spacer);

		Label secondLabelLabel = new Label(container, SWT.WRAP);
		secondLabelLabel.setText(Messages.FileSelectionForDeletionDialog_3);
		GridData gd_labelSecond = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd_labelSecond.horizontalSpan = 2;
		secondLabelLabel.setLayoutData(gd_labelSecond);

		fFilesTreeViewer = new ContainerCheckedTreeViewer(container);
		fFilesTreeViewer.setContentProvider(new ItemsAndFilesProvider());
		Tree tree = fFilesTreeViewer.getTree();
		// The tree grabs vertical space only and has a 400-pixel width hint, leaving the second
		// grid column to the buttons.
		GridData gd_new = new GridData(SWT.NONE, SWT.FILL, false, true);
		gd_new.widthHint = 400;
		tree.setLayoutData(gd_new);
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);

		final TreeColumn nameColumn = new TreeViewerColumn(fFilesTreeViewer, SWT.NONE).getColumn();
		nameColumn.setWidth(170);
		nameColumn.setMoveable(true);
		nameColumn.setText(Messages.FileSelectionForDeletionDialog_4);

		final TreeColumn pathColumn = new TreeViewerColumn(fFilesTreeViewer, SWT.NONE).getColumn();
		pathColumn.setWidth(150);
		pathColumn.setMoveable(true);
		pathColumn.setText(Messages.FileSelectionForDeletionDialog_5);

		fFilesTreeViewer.setLabelProvider(new ItemsAndFilesLabelProvider());
		// Level 2 shows every group expanded to its files when the tree opens.
		fFilesTreeViewer.setAutoExpandLevel(2);
		fFilesTreeViewer.setInput(filesToDelete);
		fFilesTreeViewer.setComparator(new ViewerComparator());

		// Runs after setInput so each resource already has a tree item to check; the container
		// viewer derives each group's check state from its children.
		for (Map.Entry<String, List<IResource>> entry : filesToDelete.entrySet()) {
			List<IResource> groupSelectedFiles = preSelectedFilesForDeletion.get(entry.getKey());
			List<IResource> allFilesForItem = entry.getValue();
			for (IResource iResource : allFilesForItem) {
				fFilesTreeViewer.setChecked(iResource, groupSelectedFiles.contains(iResource));
			}
		}

		Composite buttonsComposite = new Composite(container, SWT.NONE);
		buttonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		buttonsComposite.setLayout(new GridLayout(1, false));

		Button selectAllButton = new Button(buttonsComposite, SWT.NONE);
		selectAllButton.setText(Messages.FileSelectionForDeletionDialog_6);
		selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		// Checks file rows only; the container viewer then updates the group rows to match.
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				for (Map.Entry<String, List<IResource>> entry : filesToDelete.entrySet()) {
					List<IResource> allFilesForItem = entry.getValue();
					for (IResource iResource : allFilesForItem) {
						fFilesTreeViewer.setChecked(iResource, true);
					}
				}
			}
		});

		Button deselectAllButton = new Button(buttonsComposite, SWT.NONE);
		deselectAllButton.setText(Messages.FileSelectionForDeletionDialog_7);
		deselectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				for (Map.Entry<String, List<IResource>> entry : filesToDelete.entrySet()) {
					List<IResource> allFilesForItem = entry.getValue();
					for (IResource iResource : allFilesForItem) {
						fFilesTreeViewer.setChecked(iResource, false);
					}
				}
			}
		});

		return mainComposite;
	}

	/**
	 * Checked elements include group rows as Map.Entry objects, and the instanceof test keeps only
	 * resources. It reads the tree, so it must run while the dialog is still open.
	 */
	public void saveFilesSelected() {
		Object[] checkedElements = fFilesTreeViewer.getCheckedElements();
		fSelectedFileNames = new ArrayList<IResource>();
		for (Object object : checkedElements) {
			if (object instanceof IResource) {
				fSelectedFileNames.add((IResource) object);
			}
		}
	}

	/**
	 * Null before OK; otherwise the list rebuilt on the last OK.
	 */
	public List<IResource> getSelectedFiles() {
		return fSelectedFileNames;
	}

	/**
	 * Roots are the map's entries, or a list's items. An entry's children are the items of its
	 * list, and only entries report children; any other input or parent yields null.
	 */
	class ItemsAndFilesProvider implements ITreeContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof Map<?, ?>) {
				return ((Map<?, ?>) inputElement).entrySet().toArray();
			}
			if (inputElement instanceof List<?>) {
				return ((List<?>) inputElement).toArray();
			}
			return null;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Map.Entry<?, ?>) {
				Object value = ((Map.Entry<?, ?>) parentElement).getValue();
				if (value instanceof List<?>) {
					return ((List<?>) value).toArray();
				}
			}
			return null;
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof Map.Entry<?, ?>) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Column 0 shows a group's key or a resource's file name, and column 1 a resource's folder
	 * relative to its project: for src/gen/A.as they are A.as and src/gen.
	 */
	class ItemsAndFilesLabelProvider extends BaseLabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
			case 0:
				if (element instanceof Map.Entry<?, ?>) {
					return ((Map.Entry<?, ?>) element).getKey().toString();
				}
				if (element instanceof IResource) {
					return ((IResource) element).getProjectRelativePath().lastSegment();
				}
			// An element that is neither an entry nor a resource falls through to here and ends
			// with null; group rows return from case 0, so their folder cell stays empty.
			case 1:
				if (element instanceof IResource) {
					// removeLastSegments(1) drops the file name, and toPortableString joins the
					// rest with '/' separators.
					return ((IResource) element).getProjectRelativePath().removeLastSegments(1).toPortableString();
				}
			}
			return null;
		}
	}
}
