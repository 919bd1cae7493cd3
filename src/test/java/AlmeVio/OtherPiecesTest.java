package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.JTable;
import org.junit.jupiter.api.Test;

/** Event adapters, the group-row renderer and the server-side pieces. */
class OtherPiecesTest {

  @Test
  void adaptersForwardOnlyWhileNotSuppressedOrClosed() {
    List<String> seen = new ArrayList<>();
    ListenerBridge bridge = new ListenerBridge(null);
    RuntimeState state = new RuntimeState();
    bridge.setListener(state);
    bridge.delegate = (source, flag, counter, text, detail) -> seen.add(source + " " + flag + " " + counter);
    bridge.onEvent("a", "c", "id", 1, "v", 7, "m");
    bridge.onEvent("b", "c", "id", 2, "v", 8, "m");
    state.suppressed = true;
    bridge.onSimpleEvent("c", "c", "id", 1);
    state.suppressed = false;
    bridge.onSimpleEvent("d", "c", "id", 1);
    assertTrue(bridge.isActive());
    state.close();
    assertFalse(bridge.isActive());

    ForwardingListener forward = new ForwardingListener(null);
    forward.target = (source, flag, counter, text, detail) -> seen.add(source + " " + flag + " " + text);
    forward.onNotification("e", "act", "t", "ns", 1, "s", "desc", 5, "loc", false);
    assertFalse(forward.isActive());
    assertEquals(List.of("a true 7", "b false 8", "d true 0", "act true desc"), seen);
  }

  @Test
  void groupRowsArePaintedGreyAndNeverSelected() {
    Vector<Object> rows = new Vector<>(List.of(new TableRows.GroupRow("Connection"), "User"));
    JTable table = new JTable(new Object[][] {{"Connection"}, {"User"}}, new Object[] {"Property"});
    table.setSelectionBackground(java.awt.Color.BLUE);
    HighlightCellRenderer renderer = new HighlightCellRenderer(new TableRows(rows));
    assertEquals(0xF5F5F5, paint(renderer, table, 0) & 0xFFFFFF);
    assertEquals(table.getBackground().getRGB(), paint(renderer, table, 1));
  }

  /** Renders a selected cell of the row into an image and returns a pixel of its background. */
  private static int paint(HighlightCellRenderer renderer, JTable table, int row) {
    java.awt.Component cell = renderer.getTableCellRendererComponent(table, table.getValueAt(row, 0), row == 0, false, row, 0);
    cell.setSize(80, 16);
    BufferedImage image = new BufferedImage(80, 16, BufferedImage.TYPE_INT_RGB);
    cell.paint(image.getGraphics());
    return image.getRGB(78, 14);
  }
}
