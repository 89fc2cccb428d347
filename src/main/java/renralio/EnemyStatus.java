package renralio;

import java.awt.geom.Point2D;
import java.io.Serializable;

import robocode.ScannedRobotEvent;

// An enemy as last scanned, with its absolute position on the battlefield
public class EnemyStatus implements Serializable {
	final ScannedRobotEvent sre;
	final double x;
	final double y;
	
	EnemyStatus(Nightmare r, ScannedRobotEvent e) {
		sre = e;
		// Robocode angles run clockwise from north, so sin gives the x offset and cos the y
		// offset.
		double a = r.getHeadingRadians() + e.getBearingRadians();
		x = r.getX() + e.getDistance() * Math.sin(a);
		y = r.getY() + e.getDistance() * Math.cos(a);
	}
	
	Point2D.Double getPoint() {
		return new Point2D.Double(x, y);
	}
}
