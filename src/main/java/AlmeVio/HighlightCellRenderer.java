/*
 * Renders table cells so that rows which TableRows reports as group rows get a light grey
 * background and never show as selected.
 */
package AlmeVio;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class HighlightCellRenderer extends DefaultTableCellRenderer {
	
	private TableRows rows;
	
	public HighlightCellRenderer(TableRows rows) {
		this.rows = rows;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (this.rows.getRowAt(row) instanceof TableRows.GroupRow) {
			this.setBackground(new Color(245, 245, 245));
			isSelected = false;
		} else {
			// Reset on every other row because one renderer component paints all cells, so the
			// grey would otherwise carry over to later rows.
			this.setBackground(table.getBackground());
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
