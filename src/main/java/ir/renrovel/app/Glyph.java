/*
 * Draws one of a fixed set of stroked icons, picked by a name string, on a 24-by-24 design grid
 * scaled to fit the view. Each draw scales the canvas so grid coordinates land on the largest
 * centered square, resets the paint, and then runs the branch matching the name. Most branches
 * build shapes from polylines through the shared line helper, plus canvas circles, arcs and
 * rounded rectangles. Names with no branch get a circled mark.
 */
package ir.renrovel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class Glyph extends View {
  /**
   * Picks the branch in onDraw and is fixed at construction, so the drawn shape cannot change
   * afterward.
   */
  final String name;
  /**
   * Shared by every draw. onDraw overwrites its color, width, style, cap and join each time, so a
   * setting left by one branch never carries into the next draw.
   */
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  int color;

  Glyph(Context context, String name, int color) {
    super(context);
    this.name = name;
    this.color = color;
    // Keeps the view out of the accessibility tree, so it carries no description of its own.
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  /**
   * Draws one open polyline from flat x,y pairs in grid units. The array needs an even length of
   * at least two, since each loop step also reads p[i + 1]. Repeating the first point, as several
   * branches do, closes the outline visually.
   */
  void line(Canvas c, float... p) {
    Path path = new Path();
    path.moveTo(p[0], p[1]);
    for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
    c.drawPath(path, paint);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    // Maps 24 grid units onto the shorter side. A 48-by-36 view gives a scale of 1.5, so the grid
    // becomes 36 pixels square.
    float scale = Math.min(getWidth(), getHeight()) / 24f;
    // Centers that square. For the same view, x shifts by (48 - 36) / 2 = 6 and y shifts by 0.
    canvas.translate((getWidth() - 24 * scale) / 2f, (getHeight() - 24 * scale) / 2f);
    canvas.scale(scale, scale);
    paint.setColor(color);
    // The width is in grid units, so it grows with the view. At scale 1.5 it becomes 2.55 pixels.
    paint.setStrokeWidth(1.7f);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);

    // Java's switch on a String compares with equals, so names must match exactly and
    // case-sensitively, and a null name throws NullPointerException.
    switch (name) {
      case "menu" -> {
        line(canvas, 4,7,20,7); line(canvas, 4,12,16,12); line(canvas, 4,17,20,17);
      }
      case "plus" -> { line(canvas, 12,5,12,19); line(canvas, 5,12,19,12); }
      case "send" -> { line(canvas, 6,10,12,4,18,10); line(canvas, 12,4,12,20); }
      case "chat" -> {
        canvas.drawRoundRect(4,4,20,17,4,4,paint); line(canvas, 7,17,5,21,12,17);
        line(canvas, 8,9,16,9); line(canvas, 8,13,13,13);
      }
      case "prompts" -> {
        line(canvas, 5,4,5,2,21,2,21,18,19,18); canvas.drawRoundRect(2,6,17,22,2,2,paint);
        line(canvas, 6,11,13,11); line(canvas, 6,15,13,15); line(canvas, 6,19,10,19);
      }
      case "spark" -> line(canvas, 12,2,15,9,22,12,15,15,12,22,9,15,2,12,9,9,12,2);
      case "plans" -> {
        canvas.drawRoundRect(3,5,21,19,3,3,paint); line(canvas, 3,10,21,10); line(canvas, 7,15,11,15);
      }
      // The arc's box spans y 13 to 27, but sweeping 180 degrees from 180 draws only its upper
      // half, which stays inside the grid between y 13 and 20.
      case "user" -> { canvas.drawCircle(12,7,4,paint); canvas.drawArc(4,13,20,27,180,180,false,paint); }
      case "image" -> {
        canvas.drawRoundRect(3,3,21,21,3,3,paint); canvas.drawCircle(8,8,1.5f,paint);
        line(canvas, 4,18,10,12,14,16,17,12,21,17);
      }
      case "web" -> { canvas.drawCircle(12,12,9,paint); canvas.drawOval(8,3,16,21,paint); line(canvas, 3,12,21,12); }
      case "file" -> {
        line(canvas, 14,3,6,3,6,21,19,21,19,8,14,3,14,8,19,8); line(canvas, 9,12,16,12); line(canvas, 9,16,16,16);
      }
      case "mic" -> {
        canvas.drawRoundRect(9,3,15,15,3,3,paint); canvas.drawArc(6,7,18,19,0,180,false,paint); line(canvas, 12,19,12,22);
      }
      case "code" -> { line(canvas, 7,6,2,12,7,18); line(canvas, 17,6,22,12,17,18); line(canvas, 14,4,10,20); }
      case "edit" -> { line(canvas, 4,16,16,4,20,8,8,20,3,21,4,16); line(canvas, 13,7,17,11); }
      case "trash" -> { line(canvas, 4,6,20,6); line(canvas, 9,3,15,3); line(canvas, 6,6,7,21,17,21,18,6); line(canvas, 10,10,10,17); line(canvas, 14,10,14,17); }
      case "search" -> { canvas.drawCircle(10,10,6,paint); line(canvas, 15,15,21,21); }
      case "arrow" -> line(canvas, 9,5,16,12,9,19);
      case "close" -> { line(canvas, 6,6,18,18); line(canvas, 18,6,6,18); }
      case "copy" -> { canvas.drawRoundRect(8,8,21,21,2,2,paint); line(canvas, 16,5,16,3,3,3,3,16,5,16); }
      case "share" -> { canvas.drawCircle(6,12,3,paint); canvas.drawCircle(18,5,3,paint); canvas.drawCircle(18,19,3,paint); line(canvas, 9,10,15,7); line(canvas, 9,14,15,17); }
      case "refresh" -> { canvas.drawArc(4,4,20,20,35,290,false,paint); line(canvas, 20,3,20,8,15,8); }
      case "settings" -> { canvas.drawCircle(12,12,4,paint); canvas.drawCircle(12,12,8,paint); line(canvas,12,2,12,4); line(canvas,12,20,12,22); line(canvas,2,12,4,12); line(canvas,20,12,22,12); }
      case "moon" -> { canvas.drawArc(4,3,21,21,55,280,false,paint); canvas.drawArc(10,1,25,16,65,190,false,paint); }
      case "more" -> { canvas.drawCircle(5,12,1,paint); canvas.drawCircle(12,12,1,paint); canvas.drawCircle(19,12,1,paint); }
      case "ad-ask" -> { line(canvas, 4,5,4,10,7,13,20,13); line(canvas, 15,8,20,13,15,18); }
      // With the round cap set above, drawPoint renders a dot as wide as the stroke.
      case "ad-info" -> { canvas.drawCircle(12,12,9,paint); line(canvas,12,11,12,17); canvas.drawPoint(12,7,paint); }
      case "ad-flag" -> line(canvas,5,22,5,3,12,3,15,5,21,5,21,16,15,16,12,14,5,14);
      case "camera" -> { canvas.drawRoundRect(2,6,22,21,3,3,paint); line(canvas,6,6,8,3,16,3,18,6); canvas.drawCircle(12,13,5,paint); }
      case "clip" -> { canvas.drawArc(4,3,20,20,180,180,false,paint); line(canvas,4,11,4,16); canvas.drawArc(4,10,16,22,0,180,false,paint); line(canvas,16,16,16,6); canvas.drawArc(8,2,16,10,180,180,false,paint); line(canvas,8,6,8,16); }
      case "think" -> { canvas.drawArc(3,3,21,21,150,240,false,paint); line(canvas,12,12,18,5); canvas.drawCircle(12,12,2,paint); }
      case "crown" -> { line(canvas,3,6,7,10,12,3,17,10,21,6,19,18,5,18,3,6); line(canvas,6,21,18,21); }
      case "volume" -> { line(canvas, 3,9,7,9,12,5,12,19,7,15,3,15,3,9); canvas.drawArc(10,5,22,19,-65,130,false,paint); }
      // Switches the shared paint to fill so the three dots are solid. The style reset earlier in
      // onDraw restores stroke before the next draw.
      case "ad-more-vertical" -> { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,5,1.35f,paint); canvas.drawCircle(12,12,1.35f,paint); canvas.drawCircle(12,19,1.35f,paint); }
      case "eye" -> { canvas.drawOval(2,6,22,18,paint); canvas.drawCircle(12,12,3,paint); }
      case "ad-eye-off" -> { canvas.drawOval(2,6,22,18,paint); canvas.drawCircle(12,12,3,paint); line(canvas,3,3,21,21); }
      case "stop" -> canvas.drawRoundRect(6,6,18,18,2,2,paint);
      case "reply" -> { line(canvas,9,5,3,11,9,17); line(canvas,3,11,15,11,20,16,20,20); }
      case "pin" -> { line(canvas, 8,3,16,3,15,10,19,14,5,14,9,10,8,3); line(canvas,12,14,12,22); }
      case "bell" -> { line(canvas,5,17,7,13,7,8,9,5,15,5,17,8,17,13,19,17,5,17); canvas.drawArc(9,16,15,22,0,180,false,paint); }
      case "like" -> line(canvas,5,10,9,10,12,3,15,3,15,10,21,10,19,21,9,21,9,10,5,10,5,21,9,21);
      case "dislike" -> line(canvas,5,14,9,14,12,21,15,21,15,14,21,14,19,3,9,3,9,14,5,14,5,3,9,3);
      case "folder" -> line(canvas,3,7,3,20,21,20,21,7,12,7,9,4,3,4,3,7);
      case "book" -> { line(canvas,12,5,12,21); line(canvas,12,5,8,3,3,3,3,18,8,18,12,21,16,18,21,18,21,3,16,3,12,5); }
      case "download" -> { line(canvas,12,3,12,15,7,10); line(canvas,12,15,17,10); line(canvas,4,16,4,21,20,21,20,16); }
      case "clock" -> { canvas.drawCircle(12,12,9,paint); line(canvas,12,6,12,12,16,14); }
      case "check" -> line(canvas,5,12,10,17,20,7);
      case "shield" -> { line(canvas,12,2,21,6,19,16,12,22,5,16,3,6,12,2); line(canvas,8,12,11,15,17,9); }
      case "video" -> { canvas.drawRoundRect(2,5,16,19,3,3,paint); line(canvas,16,10,22,6,22,18,16,14); }
      // Any name without a branch gets a circle with a short vertical stroke and a dot beneath it.
      default -> { canvas.drawCircle(12,12,8,paint); line(canvas,12,7,12,13); canvas.drawPoint(12,17,paint); }
    }
    // Undoes the translate and scale applied after save, leaving the canvas as the caller passed
    // it.
    canvas.restore();
  }
}
