package com.alnolin.lms.ev3.retail.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torlator.util.Logger;
import com.alnolin.mindstorms.robotcommander.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This view implements a grid for use with the programmable bricks.  Widgets
 * can be moved around the grid while in edit mode.
 */
public class CustomControlGrid extends RelativeLayout {

  private GridPosition selectedCell;

  private Drawable selectedCellDrawable;

  /** Number of columns. */
  private static final int numCols = 4;

  /** Number of rows. */
  private static final int numRows = 5;

  /** Width of each column. */
  private int cellWidth;
  /** Height of each row. */
  private int cellHeight;

  /**
   * The view width saved from the layout params.
   */
  float savedWidth = -1;

  /**
   * The view height saved from the layout params.
   */
  float savedHeight = -1;

  /**
   * Array that stores column left coordinates, which must be recalculated when
   * the size changes
   */
  private int[] columnLefts = new int[numCols];

  /**
   * Array that stores the row top coordinates
   */
  private int[] rowTops = new int[numRows];

  /**
   * Cached location of visible widgets
   */
  private HashMap<GridWidget, GridPosition> widgetLocations =
      new HashMap<GridWidget, GridPosition>();

  // For quick lookup.
  private ArrayList<ArrayList<GridWidget>> cellWidgets =
      new ArrayList<ArrayList<GridWidget>>();

  WidgetPlacer listener;
  private boolean editMode = false;

  /**
   * The current location of the grid used for drawing
   */
  private GridPosition previewLocation;

  /**
   * The number of rows used to determine the size of the selection grid
   */
  private int previewRows;

  /**
   * The number of columns used to determine the size to draw the grid
   */
  private int previewCols;

  /**
   * 1 if the location of the cells used for previewing is valid, else 0
   */
  private int previewValid;
  private Paint invalidPaint;
  private Paint validPaint;
  private Paint fillPaint;

  private Drawable upArrow;

  private Drawable centerArrow;

  private Drawable leftArrow;

  private Drawable downArrow;

  private Drawable upArrowDrawable;
  private int highlightedArrow;

  GestureDetector gestureDetector;

  GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }


    @Override
    public void onLongPress(MotionEvent e) {
      GridPosition loc = locationAt((int) e.getX(), (int) e.getY());
      if (loc != null) {
        GridWidget item = null;
        ArrayList<GridWidget> widgets = getWidgetsAt(loc);
        // The most recently added widget in the cell is taken when several share it.
        if (widgets.size() > 0) {
          item = widgets.get(widgets.size() - 1);
        }
        if (item != null) {
          item.getAsView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
          startWidgetDrag(e, item);
        }
      }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      // Was there a cell tapped?
      boolean consumed = false;
      GridPosition cellTapped = locationAt((int) e.getX(), (int) e.getY());

      if (cellTapped == null) {
        // Events outside the grid are ignored. Event not consumed
        consumed = false;
        return consumed;
      }

      if (draggedWidget == null) {
        // Not dragging.  Report the tapped cell to the listener.
        consumed = true;
        // Is there already a widget there?
        ArrayList<GridWidget> widgets = getWidgetsAt(cellTapped);

        if (listener != null) {
          GridWidget item = null;
          if (widgets.size() > 0) {
            item = widgets.get(widgets.size() - 1);
          }
          // An empty cell reports moveWidget and an occupied one reports placeWidget, with the
          // widget found there.
          if (item == null) {
            listener.moveWidget(CustomControlGrid.this, cellTapped);
          } else {
            listener.placeWidget(CustomControlGrid.this, cellTapped, item);
          }
        }
      } else {
        consumed = true;
        onCellTap(cellTapped);
      }
      return consumed;
    }
  };

  /**
   * Constructor used to call init in code
   */
  public CustomControlGrid(Context context) {
    this(context, null);
  }

  /**
   * Default Constructor
   *
   * @param context
   * @param attrs
   */
  public CustomControlGrid(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Default Constructor
   *
   * @param context
   * @param attrs
   * @param defStyle
   */
  public CustomControlGrid(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initGrid(attrs, defStyle);

  }

  /**
   * Finds the next location, starting at pos, that can fit a gridblock spanning
   * rows and cols
   */
  private GridPosition findNearbyLocation(GridPosition pos, int cols, int rows) {
    // Start with same location, go left, down, right, right, up, up, left, left.
    // TODO: Better implementation.

    if (canPlace(pos.col, pos.row, cols, rows, null)) {
      return pos;
    }

    pos.col--;
    if (canPlace(pos.col, pos.row, cols, rows, null)) {
      return pos;
    }

    pos.row++;
    if (canPlace(pos.col, pos.row, cols, rows, null)) {
      return pos;
    }

    pos.col++;
    if (canPlace(pos.col, pos.row, cols, rows, null)) {
      return pos;
    }
    pos.col++;
    if (canPlace(pos.col, pos.row, cols, rows, null)) {
      return pos;
    }

    pos.row--;
    if (canPlace(pos.col, pos.row, cols, rows, null)) {
      return pos;
    }
    pos.row--;
    if (canPlace(pos.col, pos.row, cols, rows, null)) {
      return pos;
    }

    pos.col--;
    if (canPlace(pos.col, pos.row, cols, rows, null)) {
      return pos;
    }
    pos.col--;
    if (canPlace(pos.col, pos.row, cols, rows, null)) {
      return pos;
    }

    return null;
  }

  /**
   * Move the preview selection
   *
   * @param code 1 left, 2 up, 3 down, 4 right
   */
  private void moveSelection(int code) {
    switch (code) {
      case 1:
        // Nothing stops the preview from leaving the grid; updatePreviewValid only marks it
        // invalid.
        previewLocation.col--;
        break;
      case 2:
        previewLocation.row--;
        break;
      case 3:
        previewLocation.row++;
        break;
      case 4:
        previewLocation.col++;
        break;
      default:
        break;
    }
    updatePreviewValid();
    invalidate();

  }

  /**
   * Draws the arrow drawables around the given preview location using the
   * height and width of the grid cell
   */
  private void drawArrows(Canvas c, GridPosition preview, int widgetCols, int widgetRows) {

    if (upArrowDrawable == null) {
      // Load the arrow drawables once.
      upArrowDrawable = getResources().getDrawable(R.drawable.btn_dd_up);
      downArrow = getResources().getDrawable(R.drawable.btn_dd_down);
      leftArrow = getResources().getDrawable(R.drawable.btn_dd_left);
      upArrow = getResources().getDrawable(R.drawable.btn_dd_right);
      centerArrow = getResources().getDrawable(R.drawable.btn_dd_center);

      setIntrinsicBounds(upArrowDrawable);
      setIntrinsicBounds(downArrow);
      setIntrinsicBounds(upArrow);
      setIntrinsicBounds(leftArrow);
      setIntrinsicBounds(centerArrow);
    }

    // Codes follow dropZone: 1 left, 2 up, 3 down, 4 right, 5 center. The field upArrow holds the
    // right arrow image.
    upArrowDrawable.setState(
        (highlightedArrow == 2) ? PRESSED_ENABLED_STATE_SET
            : ENABLED_STATE_SET);
    downArrow.setState(
        (highlightedArrow == 3) ? PRESSED_ENABLED_STATE_SET
            : ENABLED_STATE_SET);
    leftArrow.setState(
        (highlightedArrow == 1) ? PRESSED_ENABLED_STATE_SET
            : ENABLED_STATE_SET);
    upArrow.setState(
        (highlightedArrow == 4) ? PRESSED_ENABLED_STATE_SET
            : ENABLED_STATE_SET);

    centerArrow.setState(
        (highlightedArrow == 5) ? PRESSED_ENABLED_STATE_SET
            : EMPTY_STATE_SET);

    int cellLeft = columnLeft(preview.col);
    // The arrows frame the whole widget span, not just the single preview cell.
    int cellRight = cellLeft + cellWidth * widgetCols;
    int cellTop = rowTop(preview.row);
    int cellBottom = cellTop + cellHeight * widgetRows;
    int hCenter = (cellLeft + cellRight) / 2;
    int vCenter = (cellTop + cellBottom) / 2;

    // Draw top direction arrow.
    c.save();
    c.translate(hCenter - upArrowDrawable.getIntrinsicWidth() / 2,
        cellTop - upArrowDrawable.getIntrinsicHeight() );
    upArrowDrawable.draw(c);
    c.restore();

    // Draw left direction arrow.
    c.save();
    c.translate(cellLeft - leftArrow.getIntrinsicWidth(),
        vCenter - leftArrow.getIntrinsicHeight() / 2);
    leftArrow.draw(c);
    c.restore();

    // Draw bottom direction arrow.
    c.save();
    c.translate(hCenter - downArrow.getIntrinsicWidth() / 2,
        cellBottom);
    downArrow.draw(c);
    c.restore();

    // Draw right direction arrow.
    c.save();
    c.translate(cellRight,
        vCenter - upArrow.getIntrinsicHeight() / 2);
    upArrow.draw(c);
    c.restore();

    // draw center move arrow
    c.save();
    c.translate(hCenter - centerArrow.getIntrinsicWidth() / 2,
        vCenter - centerArrow.getIntrinsicHeight() / 2);
    centerArrow.draw(c);
    c.restore();
  }

  @SuppressLint("NewApi")
  private void initGrid(AttributeSet attrs, int defStyle) {
    // One list per cell, 4 x 5 = 20, indexed by cellIndex; this count must follow numCols and
    // numRows.
    for (int i = 0; i < 4 * 5; ++i) {
      cellWidgets.add(new ArrayList<GridWidget>());
    }

    // The OnDragListener is only available from API 11.
    if (Build.VERSION.SDK_INT >= 11) {
      dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
          return handleDrag(v, event);
        }
      };
      setOnDragListener(dragListener);
    }
  }

  /**
   * Shows a preview of where the widget would be placed.
   */
  private void showPreview(GridPosition p, GridWidget widget, boolean canPlace) {
    previewLocation = (p);
    previewRows = (widget.getRowsNeeded());
    previewCols = (widget.getColsNeeded());
    previewValid = (canPlace ? 1 : 0);
  }

  /**
   * Returns true if all the given cells are available.  If ignoreWidget is not
   * null, then that widget's cells are considered available.
   */
  private boolean canPlace(int col, int row, int cols, int rows, GridWidget ignoreWidget) {
    // Out of bounds?
    if (col < 0 || row < 0 || col + cols > numCols || row + rows > numRows) {
      return false;
    }

    // Is it free?
    for (int c = col; c < col + cols; ++c) {
      for (int r = row; r < row + rows; ++r) {
        // The size check guards cellWidgets.get against an index past the 20 lists, although the
        // bounds test above already keeps every index in range.
        if (cellIndex(c, r) >= cellWidgets.size() || !isCellFree(cellIndex(c, r), ignoreWidget)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * @param ignoreWidget ignore items that are in this cell
   */
  private boolean isCellFree(int index, GridWidget ignoreWidget) {

    ArrayList<GridWidget> w = cellWidgets.get(index);
    if (w.size() == 0) {
      return true;
    }

    // A cell counts as free when its only occupant is the widget being moved, so a widget can be
    // dropped over its own current cells.
    if (w.size() == 1 && w.contains(ignoreWidget)) {
      return true;
    }

    return false;
  }

  /**
   * Get the x coordinate of the left edge of the col
   */
  private int columnLeft(int col) {
    return columnLefts[col];
  }

  /**
   * Get zone info about a specific cell in relation to the current preview
   * location: 0 none, 1 left, 2 top, 3 bottom, 4 right, 5 move
   */
  private int dropZone(GridPosition cell) {
    int leftCol = previewLocation.col - 1;
    int rightCol = previewLocation.col + previewCols;
    int topRow = previewLocation.row - 1;
    int bottomRow = previewLocation.row + previewRows;
    boolean inRows = (cell.row >= previewLocation.row && cell.row < previewLocation.row
        + previewRows);
    boolean inCols = (cell.col >= previewLocation.col && cell.col < previewLocation.col
        + previewCols);

    if (inRows && inCols) {
      // A tap inside the preview only confirms the move when the spot is free, ignoring the
      // dragged widget's own cells.
      if (canPlace(previewLocation.col, previewLocation.row, previewCols, previewRows,
          draggedWidget)) {
        return 5;
      }
      return 0;

    } else {
      if ((cell.col == leftCol) || (cell.col == rightCol)) {
        if (inRows) {
          if (cell.col == leftCol) {
            return 1;
          }
          return 4;
        } else {
          return 0;
        }
      } else {
        if ((cell.row == topRow) || (cell.row == bottomRow)) {
          if (inCols) {
            if (cell.row == topRow) {
              return 2;
            }
            return 3;
          } else {
            return 0;
          }
        } else {
          return 0;
        }
      }
    }
  }

  /**
   * Finds the first available location for a rows by cols sized gridblock
   */
  private GridPosition findFreeLocation(int cols, int rows) {
    // The scan is row by row, left to right, so the first fit is the top-most, then left-most,
    // cell.
    for (int row = 0; row < numRows; ++row) {
      for (int col = 0; col < numCols; ++col) {
        if (canPlace(col, row, cols, rows, null)) {
          return new GridPosition(col, row);
        }
      }
    }
    return null;
  }

  /**
   * Draws the currently selected cell, if any.
   */
  private void drawSelection(Canvas c) {
    if (selectedCell == null) {
      return;
    }

    selectedCellDrawable.setBounds(0, 0, cellWidth, cellHeight);
    c.save();
    // The offset uses cellWidth times the column, which matches columnLefts because both are built
    // from the same cell size.
    c.translate(cellWidth * selectedCell.col, cellHeight * selectedCell.row);
    selectedCellDrawable.draw(c);
    c.restore();
  }

  /**
   * Removes widget from the layout, but does not remove it as a child view.
   */
  private void unassignWidget(GridWidget widget) {
    GridPosition position = widgetLocations.get(widget);

    if (position != null) {
      widgetLocations.remove(widget);
      // Every cell is scanned because the stored position alone does not say how many cells the
      // widget covered.
      for (int col = 0; col < numCols; ++col) {
        for (int row = 0; row < numRows; ++row) {
          int index = cellIndex(col, row);
          if (cellWidgets.get(index).contains(widget)) {
            cellWidgets.get(index).remove(widget);
          }
        }
      }
    } else {
      Logger.warn("CustomControlGrid", "unassignWidgetFromItsLocation ignored");
    }
  }

  /**
   * Adds the given widget to the grid client.  Widget must be a child view.
   */
  private void assignWidget(GridWidget widget, GridPosition position) {
    // Cells are taken even if already occupied; the warning below is the only sign of overlap, and
    // such a cell then holds two widgets.
    widgetLocations.put(widget, position);

    // Mark the cells as used.
    for (int col = position.col; col < position.col + widget.getColsNeeded(); ++col) {
      for (int row = position.row; row < position.row + widget.getRowsNeeded(); ++row) {
        int index = cellIndex(col, row);
        if (cellWidgets.get(index).size() != 0) {
          Logger.warn("CustomControlGrid", "widget already at that location!");
        }
        cellWidgets.get(cellIndex(col, row)).add(widget);
      }
    }

    // This is what causes it to be positioned correctly.
    requestLayout();
  }

  private int rowTop(int row) {
    return rowTops[row];
  }

  /**
   * Return the widgets at the given cell.  Usually, there will be only one, but you never know!
   */
  private ArrayList<GridWidget> getWidgetsAt(final GridPosition p) {
    return cellWidgets.get(cellIndex(p.col, p.row));
  }

  /**
   * The drag operation is ending for whatever reason.
   */
  private void clearDrag() {
    previewLocation = null;
    draggedWidget = null;
    requestLayout();
  }

  /**
   * This method calculates the column lefts and row tops from the frame size
   */
  private void updateCellSize(int frameWidth, int frameHeight) {
    cellWidth = frameWidth / numCols;
    cellHeight = frameHeight / numRows;
    for (int column = 0; column < numCols; column++) {
      columnLefts[column] = cellWidth * column;
    }
    for (int row = 0; row < numRows; row++) {
      rowTops[row] = cellHeight * row;
    }
  }

  private void dimBackground(Canvas c) {
    c.drawColor(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SCREEN);
  }

  /**
   * Compute the index for a given column/row.
   */
  private static int cellIndex(int col, int row) {
    // Row-major with a hard-coded width of 4, which must match numCols; e.g. col 2, row 3 gives
    // index 14. The result stays within the 20 lists only when col and row are inside the grid.
    return row * 4 + col;
  }

  /**
   * Drag listener, only set from API 11.
   */
  private View.OnDragListener dragListener;
  GridWidget draggedWidget;// widget being moved without drag and drop (before API 11)
  private boolean dragging;// drag and drop in progress (API 11 and later)

  /**
   * Save the custom control dimensions
   */
  private void saveLayoutParams() {
    // The values taken here are what onMeasure later uses for the aspect ratio; MATCH_PARENT and
    // WRAP_CONTENT are negative constants, so saving after the overwrite below would lose the real
    // size.
    savedWidth = getLayoutParams().width;
    savedHeight = getLayoutParams().height;

    //this prevents a constant layout loop onMeasure()
    getLayoutParams().width = LayoutParams.MATCH_PARENT;
    getLayoutParams().height = LayoutParams.WRAP_CONTENT;

  }


  /**
   * Updates whether the current preview position is valid
   */
  private void updatePreviewValid() {
    // Update the drop target.
    if (canPlace(previewLocation.col, previewLocation.row, previewCols, previewRows,
        draggedWidget)) {
      previewValid = 1;
    } else {
      previewValid = 0;
    }
  }

  /**
   * If in drag mode, then compute which side we are closest to.
   */
  private void setArrowHightlight(MotionEvent ev) {
    if (previewLocation != null) {
      GridPosition pos = locationAt((int) ev.getX(), (int) ev.getY());
      if (pos != null) {
        int dropZone = dropZone(pos);
        if (highlightedArrow != dropZone) {
          highlightedArrow = dropZone;
          invalidate();
        }
      }
    }
  }

  /**
   * Sets the bounds of the drawable to its intrinsic size.
   */
  private static void setIntrinsicBounds(Drawable drawable) {
    drawable.setBounds(0, 0,
        drawable.getIntrinsicWidth(),
        drawable.getIntrinsicHeight());

  }

  /**
   * Get row/col that corresponds to the given x/y coordinate
   * <br>
   * Using the column lefts array, figure out the grid position for a given motion event
   */
  protected GridPosition locationAt(int x, int y) {
    int column = -1, row = -1;

    //Column
    for (int i = 0; i < numCols; ++i) {
      // The last column and row are open-ended, so any x past the right edge maps to the last
      // column.
      if (x >= columnLeft(i) && (i + 1 == numCols || x < columnLeft(i + 1))) {
        column = i;
        break;
      }
    }

    Logger.verbose("CustomControlGrid", "Column: " + column);
    // A coordinate outside every column (negative x) falls back to column 0, so this method never
    // returns null and the null checks on its result never trigger.
    column = (column == -1) ? 0 : column;

    //Row
    for (int i = 0; i < numRows; ++i) {
      if (y >= rowTop(i) && (i + 1 == numRows || y < rowTop(i + 1))) {
        row = i;
        break;
      }
    }
    Logger.verbose("CustomControlGrid", "Row: " + row);
    row = (row == -1) ? 0 : row;

    Logger.verbose("CustomControlGrid", "Loc: " + row + "," + column);

    return new GridPosition(column, row);
  }

  /**
   * Draw the selected cell using the rows top and column lefts array<br>
   *
   */
  protected void drawPreview(Canvas canvas) {
    // Draw the preview.
    float left = columnLeft(previewLocation.col);
    float top = rowTop(previewLocation.row);
    float right = left + (previewCols) * cellWidth;
    float bottom = top + (previewRows) * cellHeight;

    canvas.drawRect(left, top, right, bottom, previewValid == 0 ? invalidPaint : validPaint);

  }

  @SuppressLint("NewApi")
  /**
   * Start drag helper method.  Devices before API 11 have no drag and drop, so
   * there the widget is moved with taps on the arrows instead
   */
  protected void startWidgetDrag(MotionEvent e, GridWidget item) {
    // From API 11 the platform drag and drop is used; the shadow image comes from the widget view
    // and the GridSlot carries the widget to handleDrag.
    if (Build.VERSION.SDK_INT >= 11) {
      if (dragging) {
        Logger.warn("CustomControlGrid", "already dragging");
      } else {
        GridSlot slot = new GridSlot(CustomControlGrid.this);
        slot.widget = item;

        if (startDrag(null, new View.DragShadowBuilder(item.getAsView()), slot, 0)) {
          dragging = true;
        }
      }

    }
    else {
      if (draggedWidget == null) {
        draggedWidget = item;
        // The preview starts at the widget's current position; it is a copy, so moving the preview
        // leaves the mapped position alone.
        GridPosition start = widgetLocations.get(draggedWidget);
        previewLocation = new GridPosition(start.col, start.row);
        previewRows = (item.getRowsNeeded());
        previewCols = (item.getColsNeeded());
        updatePreviewValid();

        dragLocation = new GridPosition(previewLocation.col, previewLocation.row);

        invalidate();
      } else {
        Logger.warn("CustomControlGrid", "already dragging");
      }
    }
  }

  /**
   * Location where the dragged widget is laid out while it is being moved
   */
  private GridPosition dragLocation;

  /**
   * Handles tap when in edit mode.
   */
  protected void onCellTap(GridPosition cellTapped) {
    if (previewLocation == null) {
			/* No widget is selected, so there's nothing to move. */
      return;
    }

    // Already selected?
    int dropZone = dropZone(cellTapped);
    // Confirming moves the widget to the preview spot and ends the drag; the arrow zones only
    // shift the preview by one cell.
    if (dropZone == 5) {
      unassignWidget(draggedWidget);

      assignWidget(draggedWidget, previewLocation);
      clearDrag();
    } else if (dropZone != 0) {
      moveSelection(dropZone);
    }
  }

  public void removeWidgetsById(String id) {
    // Entries are collected first and removed afterwards, so the list is not changed while it is
    // being walked.
    for (ArrayList<GridWidget> row : cellWidgets) {
      ArrayList<GridWidget> toRemove = new ArrayList<GridWidget>();
      for (int i = 0; i < row.size(); i++) {
        if (row.get(i).getWidgetObjectId().equals(id)) {
          toRemove.add(row.get(i));
        }
      }
      row.removeAll(toRemove);
    }

    // Removing a view shifts later children down by one, so the children are walked from the end.
    for (int i = getChildCount() - 1; i >= 0; i--) {
      View v = getChildAt(i);
      if (v instanceof GridWidget) {
        GridWidget w = (GridWidget) v;
        if (w.getWidgetObjectId().equals(id)) {
          removeView(v);
          widgetLocations.remove(w);
        }
      }
    }
  }

  /**
   * Returns true if the grid is in edit mode.
   *
   * @return
   */
  public boolean isEditMode() {
    return editMode;
  }

  /**
   * Handles the events of the drag listener (API 11 and later)
   */
  @SuppressLint("NewApi")
  public boolean handleDrag(View v, DragEvent event) {
    Logger.debug("CustomControlGrid", "handleDrag: " + event.getAction());
    GridSlot localState = (GridSlot) event.getLocalState();

    final int action = event.getAction();
    final int touchx = (int) event.getX();
    final int touchy = (int) event.getY();

    switch (action) {
      // The drag ended or left the grid.
      case DragEvent.ACTION_DRAG_ENDED:
      case DragEvent.ACTION_DRAG_EXITED:
        // Ending or exiting only clears the preview here; processing still continues below, and
        // later steps read the local state.
        previewLocation = null;
        dragging = false;
        invalidate();
        break;
      default:
        break;
    }

    // Find out what cell it is near
    GridPosition cellLoc = locationAt(touchx, touchy);

    // determine which side of where the cellLoc is to the right, left, up, or
    // down
    Point pointSource = new Point(cellLoc.col * cellWidth, cellLoc.row * cellHeight);
    //find out which quadrant
    DragSide q = DragSide.I;
    // The cell is split into four quarters around its center; the quarter picks which neighbouring
    // corner is used as the reference point below.
    if (touchx <= pointSource.x + cellWidth / 2 && touchy <= pointSource.y + cellHeight / 2) {
      q = DragSide.II;
    } else if (touchx > pointSource.x + cellWidth / 2 && touchy <= pointSource.y + cellHeight / 2) {
      q = DragSide.I;
    } else if (touchx <= pointSource.x + cellWidth / 2 && touchy > pointSource.y + cellHeight / 2) {
      q = DragSide.III;
    } else if (touchx > pointSource.x + cellWidth / 2 && touchy > pointSource.y + cellHeight / 2) {
      q = DragSide.IV;
    }
    Logger.verbose("CustomControlGrid", "Quad: " + q);

    switch (q) {
      case I:
        cellLoc = locationAt(pointSource.x + cellWidth, pointSource.y);
        break;
      case II:
        cellLoc = locationAt(pointSource.x, pointSource.y);
        break;
      case III:
        cellLoc = locationAt(pointSource.x, pointSource.y + cellHeight);
        break;
      case IV:
        cellLoc = locationAt(pointSource.x + cellWidth, pointSource.y + cellHeight);
        break;
    }

    Logger.verbose("CustomControlGrid", "Target cell: " + cellLoc.col + "," + cellLoc.row);

    GridWidget dragWidget = localState.widget;
    int c = dragWidget.getColsNeeded(), r = dragWidget.getRowsNeeded();

    Logger.verbose("CustomControlGrid", "Rows needed: " + r);
    Logger.verbose("CustomControlGrid", "Columns needed: " + c);

    int halfWidth = ((c * cellWidth) / 2);
    int halfHeight = ((r * cellHeight) / 2);

    // Shift the target back by half the widget size, so the widget is centered
    // on the touch point; see locationAt(x,y). An odd span centers on the touched cell.
    int fudgeX = c % 2 == 0 ? columnLeft(cellLoc.col) - halfWidth : touchx - halfWidth + cellWidth / 2;
    int fudgeY = r % 2 == 0 ? rowTop(cellLoc.row) - halfHeight : touchy - halfHeight + cellHeight / 2;

    Logger.verbose("CustomControlGrid", "Fudge: " + fudgeX + "," + fudgeY);

    cellLoc = locationAt(fudgeX, fudgeY);

    if (cellLoc == null) {
      previewLocation = null;
      invalidate();
      // Ignore this drag event if it's outside range.
      return true;
    }

    // Can we fit here?
    boolean canPlace = canPlace(
        cellLoc.col, cellLoc.row, dragWidget.getColsNeeded(), dragWidget.getRowsNeeded(), dragWidget);

    switch (action) {
      case DragEvent.ACTION_DRAG_LOCATION:
        showPreview(cellLoc, dragWidget, canPlace);
        invalidate();
        break;

      case DragEvent.ACTION_DROP:
        // The preview is cleared before moving, so an invalid drop leaves the widget where it was.
        previewLocation = null;
        invalidate();

        // Was the drop valid?
        if (canPlace) {

          // Move the widget.
          unassignWidget(dragWidget);
          assignWidget(dragWidget, cellLoc);
        }
        break;

      default:
        break;
    }

    return true;
  }

  //////////////////////////////////////////////////////////////////////////
  // Public Interface

  /**
   * Add a widget to the grid layout at the first free location.
   *
   * @return true if location was found, false otherwise.
   */
  public boolean addWidget(GridWidget widget) {
    GridPosition location = findFreeLocation(widget.getColsNeeded(), widget.getRowsNeeded());
    if (location != null) {
      assignWidget(widget, location);
      addView(widget.getAsView());
      return true;
    }
    Logger.warn("CustomControlGrid", "Could not add control");
    return false;
  }

  /**
   * Adds a widget as close as possible to the location.
   */
  public boolean addWidgetAt(GridWidget widget, GridPosition location) {

    GridPosition locationNearby = findNearbyLocation(location, widget.getColsNeeded(),
        widget.getRowsNeeded());
    if (locationNearby != null) {
      // The widget is assigned at location, which findNearbyLocation has already moved to the cell
      // it found, so both names refer to the same object here.
      assignWidget(widget, location);
      addView(widget.getAsView());
      requestLayout();
      return true;
    }

    // If no nearby spot fits, fall back to the first free spot in row-major order.
    return addWidget(widget);
  }

  /**
   * Creates the paints used to draw valid and invalid previews.
   */
  protected void initPaints() {

    // TODO: use set theme color.
    int w = 10;
    // A thinner stroke is used above API 11; the width is in dp, converted to pixels by screen
    // density.
    if (Build.VERSION.SDK_INT > 11) {
      w = 5;
    }
    int d = (int) (w * getResources().getDisplayMetrics().density);

    invalidPaint = new Paint();
    invalidPaint.setStrokeWidth(d);
    invalidPaint.setColor(Color.argb(100, 255, 0, 0));
    invalidPaint.setStyle(Paint.Style.STROKE);
    invalidPaint.setShadowLayer(5, 5, 5, Color.GRAY);

    validPaint = new Paint();
    validPaint.setStrokeWidth(d);
    validPaint.setColor(Color.argb(100, 0, 255, 0));
    validPaint.setStyle(Paint.Style.STROKE);
    validPaint.setShadowLayer(5, 5, 5, Color.GRAY);
  }

  /**
   * Paint time.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {

    if (fillPaint == null) {
      fillPaint = new Paint();
      selectedCellDrawable = getResources().getDrawable(R.drawable.gridcell_selected);
    }

    drawSelection(canvas);

    // Draw children.
    super.dispatchDraw(canvas);

    if (previewLocation != null) {
      if (invalidPaint == null) {
        initPaints();
      }

      // The dimmed background and arrows are drawn only where moves use taps; draggedWidget must
      // be set whenever previewLocation is set on those versions.
      if (Build.VERSION.SDK_INT < 11) {
        // Dim the backround.
        dimBackground(canvas);
      }

      // Draw drop preview.
      drawPreview(canvas);

      if (Build.VERSION.SDK_INT < 11) {
        // Draw drop preview arrows.
        drawArrows(canvas, previewLocation, draggedWidget.getColsNeeded(), draggedWidget.getRowsNeeded());
      }
    }
  }

  /**
   * Get a map of the widgets, with key = widget object id, value = GridPosition.
   *
   * @return new map built from the live HashMap
   */
  public HashMap<String, GridPosition> getWidgetLocations() {
    HashMap<String, GridPosition> widgets = new HashMap<String, GridPosition>();

    // The result is keyed by object id, so widgets sharing an id keep only one entry. The
    // positions are shared with the live map, not copied.
    Iterator<GridWidget> itr = widgetLocations.keySet().iterator();
    GridWidget w;

    while (itr.hasNext()) {
      w = itr.next();
      widgets.put(w.getWidgetObjectId(), widgetLocations.get(w));
    }

    return widgets;
  }

  /**
   * Orientation changed, make sure we use the full width.
   */
  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getLayoutParams().width = LayoutParams.MATCH_PARENT;
    getLayoutParams().height = LayoutParams.WRAP_CONTENT;
  }

  /**
   * Intercept all motion events in edit mode, so child views do not get them.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // In edit mode every touch goes to the grid, so child widgets do not react while they are
    // being arranged.
    if (editMode) {
      return true;
    } else {
      return super.onInterceptTouchEvent(ev);
    }
  }

  /**
   * Position each bot widget at the row/col tracked by the grid, covering 1 or
   * more rows/cols (not 1:1 view:block)
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    for( int i = 0; i < getChildCount(); i++ ) {
      View view = getChildAt(i);
      GridWidget widget = (GridWidget) view;
      GridPosition loc = null;

      // While a widget is moved by taps, it stays laid out at dragLocation, its starting spot,
      // until the move is confirmed.
      if (draggedWidget == view) {
        loc = dragLocation;
      } else {
        loc = widgetLocations.get(view);
      }

      if (loc != null) {
        int l = columnLeft(loc.col);
        int t = rowTop(loc.row);
        view.layout(l, t, l + cellWidth * widget.getColsNeeded(), t + cellHeight * widget.getRowsNeeded());
      } else {
        // Every child must have a grid position, so adding a view without assignWidget breaks
        // layout; the cast above also requires every child to be a GridWidget.
        throw new RuntimeException("Could not find locaiton for child view");
      }
    }
  }

  /**
   * Default Measuring from Code
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // The height follows from the saved aspect ratio, not from heightMeasureSpec
    int desW = getMeasuredWidth();
    // The height is derived from the width and the saved layout-param ratio, e.g. saved 400x500
    // and measured width 800 give 1000. If the saved values were never set (still -1) the ratio is
    // 1, and a saved width of 0 makes the float division yield infinity or NaN before the int
    // cast.
    int desH = (int) ((savedHeight / savedWidth) * desW);

    //Finally set the predetermined dimensions determined by the aspect ratio
    setMeasuredDimension(desW, desH);

    // The computed size is written back into the layout params so later layout passes start from
    // it.
    getLayoutParams().width = desW;
    getLayoutParams().height = desH;

    // recalculate the cells
    updateCellSize(desW, desH);

    // now size the widgets based on the grid
    for( int i = 0; i < getChildCount(); i++ ) {
      View v = getChildAt(i);
      if (v instanceof GridWidget) {
        GridWidget w = (GridWidget) v;
        int width = w.getColsNeeded() * cellWidth;
        int height = w.getRowsNeeded() * cellHeight;
        // Children are sized exactly to their span, so a widget's own size requests are ignored.
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      } else {
        Logger.warn("CustomControlGrid", "child not a Widget and may be measured wrong");
      }
    }
  }

  /**
   * Handle touches only in edit mode
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (editMode) {
      if (gestureDetector == null) {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(true);
      }
      switch( event.getAction() ) {
        case MotionEvent.ACTION_DOWN:
          // Keep track of the cell currently being pressed for the purpose of highlighting.
          selectedCell = locationAt((int) event.getX(), (int) event.getY());
          invalidate();
          setArrowHightlight(event);
          break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          selectedCell = null;
          highlightedArrow = 0;
          invalidate();
          break;
      }

      // The detector turns raw events into the long press and tap callbacks; onDown returns true
      // so it keeps getting the rest of the gesture.
      return gestureDetector.onTouchEvent(event);
    }

    return false;
  }

  /**
   * Make it clear we're in edit mode by changing background resource
   */
  public void setEditMode(boolean editMode) {
    if (this.editMode != editMode) {
      this.editMode = editMode;
      // Switching mode drops any tap-driven move in progress.
      clearDrag();
    }
    if (this.editMode) {
      setBackgroundResource(R.drawable.grid);
    } else {
      setBackgroundResource(R.drawable.gridwall_blanks);
    }

  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams params) {
    super.setLayoutParams(params);
    // Every new params object passes through saveLayoutParams, so its width and height become the
    // new aspect ratio.
    saveLayoutParams();
  }

  /**
   * register a listener
   */
  public void setListener(WidgetPlacer listener2) {
    this.listener = listener2;
  }


}
