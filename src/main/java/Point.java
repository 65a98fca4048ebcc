/**
 * A row and column position with a move counter starting at zero.
 */
public final class Point {
	public int row;
    public int col;
    public int moveCount;
    
    public Point(int row, int col) {
        this.row = row;
        this.col = col;
        this.moveCount = 0;
    }
}
