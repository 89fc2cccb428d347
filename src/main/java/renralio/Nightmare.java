/*
 * A Robocode team robot that shares what it sees and aims at the closest living enemy it knows of.
 * Event handlers fill the shared state: scanned enemies, teammate statuses and dead names. The run
 * loop reads that state each tick to aim and fire. The teammate whose name sorts first among the
 * living acts as leader. It searches exhaustively for an enemy per teammate, spaces the attackers
 * of each enemy on a circle around that enemy's predicted position, and messages each attacker its
 * point. A teammate that receives a point drives toward it while steering around other teammates.
 */
package renralio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.RobotStatus;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Nightmare extends TeamRobot {
	private TreeSet<String> teammatesName;
	/**
	 * Filled only from RobotStatus messages sent by other robots, so it holds no entry for this
	 * robot, and an entry is never removed when a teammate dies.
	 */
	private final HashMap<String, RobotStatus> teammates = new HashMap<>();
	private final HashMap<String, EnemyStatus> enemys = new HashMap<>();
	/**
	 * Cleared at the start of run and otherwise only grows, so every check against it treats a
	 * name as dead for the rest of the round.
	 */
	private final HashSet<String> dead = new HashSet<>();
	private String target;
	
	public void run() {
		double width = getBattleFieldWidth();
		double height = getBattleFieldHeight();
		Point2D.Double center = new Point2D.Double(width/2, height/2);
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForRobotTurn(true);
		// getTeammates gives null outside a team. The sorted set fixes the order that isLeader,
		// Assigner and the message loop all index by.
		teammatesName = getTeammates() == null ?
				new TreeSet<>() : new TreeSet<>(Arrays.asList(getTeammates()));
		teammatesName.add(getName());
		dead.clear();
		teammates.clear();
		setAllColors(Color.RED);
		while (true) {
			// Falls back to the field centre when no living enemy is known.
			Point2D.Double aim = center;
			double minDist = Double.POSITIVE_INFINITY;
			for (EnemyStatus e: enemys.values()) {
				if (!dead.contains(e.sre.getName())) {
					double dist = e.getPoint().distance(getPoint());
					if (dist < minDist) {
						minDist = dist;
						aim = linearPredict(e, 9);
					}
				}
			}
			setGun(aim);
			setTurnRadarRight(999);
			double power = Rules.MAX_BULLET_POWER;
			// A target 250 away gets power 0.1, and one 150 away gets power 3.
			if (aim.distance(getPoint()) > 200) {
				power = Rules.MIN_BULLET_POWER;
			}
			setFire(power);
			out.println(getTime());
			// Leadership work starts only once a status has arrived from every other name in the
			// team.
			if (isLeader() && teammates.size() == teammatesName.size()-1) {
				out.println("alive");
				for(String ss: enemys.keySet()) {
					if(!dead.contains(ss)) {
						out.println(ss);	
					}
				}
				// The constructor runs the whole search before returning.
				Assigner assigner = new Assigner();
				out.println("assign");
				if (assigner.bestAssignment != null && assigner.bestAssignment.length > 0) {
					out.println(assigner.bestAssignment[0]);	
				}
				for (String en: enemys.keySet()) {
					if (dead.contains(en)) {
						continue;	
					}
					ArrayList<String> al = new ArrayList<>();
					for (int i=0; i<teammatesName.size(); i++) {
						// Position i here matches tn[i] in Assigner, because both arrays come from
						// the same sorted set.
						String tn = teammatesName.toArray(new String[0])[i];
						if (!dead.contains(tn) && en.equals(assigner.bestAssignment[i])) {
							al.add(tn);
						}
					}
					int[] indices = new int[al.size()];
					for (int i=0; i<indices.length; i++) {
						indices[i] = i;
					}
					Point2D.Double[] points = new Point2D.Double[indices.length];
					int rounds = 1;
					for (int i=0; i<rounds; i++) {
						Point2D.Double[] dist = new Point2D.Double[indices.length];
						for(int j=0; j < indices.length; j++) {
							// With 3 attackers the radius is 60 and the angles are 0, 120 and 240
							// degrees around the enemy's position predicted 9 ticks ahead. A
							// single attacker gets the predicted point itself.
							dist[j] = add(linearPredict(enemys.get(en), 9),
									polar((indices.length-1)*30, 2*Math.PI*j/indices.length));
						}
						points = dist;
					}
					// Point i goes to the i-th attacker in al.
					for(int i=0; i < points.length; i++) {
						try {
							sendMessage(al.get(i), points[i]);	
						} catch (IOException e) {
						}
					}
					if (points.length > 0) {
						out.println(points[0]);						
					}
				}
			}
			execute();
		} 
	}
	
	private void setGun(Point2D.Double p) {
		// atan2(dx, dy) yields a Robocode bearing, where 0 is north and angles grow clockwise.
		setTurnGunRightRadians(
				Utils.normalRelativeAngle(Math.atan2(p.x-getX(), p.y-getY())-getGunHeadingRadians())); 
	}
	
	private Point2D.Double getPoint() {
		return new Point2D.Double(getX(), getY());
	}

	/**
	 * onScannedRobot: What to do when you see another robot
	 */
	public void onScannedRobot(ScannedRobotEvent e) {
		// Teammates are never recorded as enemies. Each enemy scan is shared so that every
		// teammate sees the same table.
		if (!teammatesName.contains(e.getName())) {
			EnemyStatus es = new EnemyStatus(this, e);
			enemys.put(e.getName(), es);
			try {
				broadcastMessage(es);
			} catch (IOException e1) {
			}	
		}
	}
	
	public void onMessageReceived(MessageEvent e) {
		if (e.getMessage() instanceof EnemyStatus) {
			EnemyStatus es = (EnemyStatus) e.getMessage();
			enemys.put(es.sre.getName(), es);			
		} else if (e.getMessage() instanceof RobotStatus) {
			teammates.put(e.getSender(), (RobotStatus) e.getMessage());
		} else if (e.getMessage() instanceof Point2D.Double) {
			// A received point is a movement order from the leader.
			setGoTo(avoidHit((Point2D.Double) e.getMessage()));
		} else {
			out.println(e.getSender());
			out.println(e.getMessage());
		}
	}
	
	/**
	 * Sent every tick, this status is what fills other robots' teammates maps.
	 */
	public void onStatus(StatusEvent e) {
		try {
			broadcastMessage(e.getStatus());
		} catch (IOException e1) {
		}
	}

	private void setGoTo(Point2D.Double p) {
		double relAngle = Math.atan2(p.x-getX(), p.y-getY())-getHeadingRadians();
		boolean forward = Math.cos(relAngle) > 0;
		forward = true;
		double turn = Utils.normalRelativeAngle(forward ? relAngle : relAngle + Math.PI);
		setTurnRightRadians(turn);
		// Drives the distance along the current heading that argDist gives, and at turns above 0.4
		// radians it stops first so it turns in place.
		setAhead(argDist(p, getPoint(), getHeadingRadians()));
		if (Math.abs(turn) > 0.4) {
			setAhead(0);	
		}
		printCircle(p, 10, Color.green);
	}
	
	private double argDist(Point2D.Double to, Point2D.Double from, double heading) {
		Point2D.Double v = sub(to, from);
		// Distance along heading whose projection onto the vector to the target equals its length.
		// A target 100 away at 60 degrees off the heading gives 100/0.5 = 200.
		return abs(v)/Math.cos(heading-arg(v));
	}
	
	// Picks the reachable point closest to p whose path does not cross a living teammate
	private Point2D.Double avoidHit(Point2D.Double p) {
		int steps = 99;
		double minDist = Double.POSITIVE_INFINITY;
		Point2D.Double best = p;
		loop: for (int i=0; i<steps; i++) {
			double a = 2 * Math.PI * i / steps;
			// Each of the 99 headings is tried, ending where that heading's argDist carries the
			// robot.
			Point2D.Double candidate = add(getPoint(), polar(argDist(p, getPoint(), a), a));
			Line2D.Double line = new Line2D.Double(getPoint(), candidate);
			for (String s: teammatesName) {
				if (!s.equals(getName()) && !dead.contains(s) && teammates.containsKey(s)) {
					double y = teammates.get(s).getY();
					double x = teammates.get(s).getX();
					// Each known living teammate blocks a square of side 72 centred on its last
					// reported position.
					double size = 72;
					if(new Rectangle2D.Double(x-size/2, y-size/2,
						 size, size).intersectsLine(line)) {
						continue loop;
					}
				}
			}
			printCircle(candidate, 4, Color.white);
			if (minDist > candidate.distance(p)) {
				minDist = candidate.distance(p);
				best = candidate;
			}
		}
		return best;
	}
	
	private void printCircle(Point2D.Double p, int r, Color c) {
		Graphics2D g = getGraphics();
		g.setColor(c);
		g.fillOval((int)Math.round(p.x)-r, (int)Math.round(p.y)-r, 2*r, 2*r);
	}
	
	private Point2D.Double add(Point2D.Double a, Point2D.Double b) {
		return new Point2D.Double(a.x+b.x, a.y+b.y);
	}
	
	private Point2D.Double sub(Point2D.Double a, Point2D.Double b) {
		return new Point2D.Double(a.x-b.x, a.y-b.y);
	}
	
	private double abs(Point2D.Double p) {
		return Math.hypot(p.x, p.y);
	}
	
	private double arg(Point2D.Double p) {
		return Math.atan2(p.x, p.y);
	}
	
	/**
	 * Uses the Robocode bearing convention, so polar(10, 0) is (0, 10), pointing north.
	 */
	private Point2D.Double polar(double m, double a) {
		return new Point2D.Double(m * Math.sin(a), m * Math.cos(a));
	}
	
	private Point2D.Double multiply(Point2D.Double p, double x) {
		return new Point2D.Double(p.x * x, p.y *x);
	}
	
	public void onRobotDeath(RobotDeathEvent e) {
		dead.add(e.getName());
	}
	
	private Point2D.Double linearPredict(EnemyStatus e, double t) {
		// Assumes constant speed and heading: velocity times t along the last scanned heading.
		return add(e.getPoint(), multiply(polar(e.sre.getVelocity(), e.sre.getHeadingRadians()), t));
	}
	
	// Tries every enemy-per-teammate combination and keeps the cheapest one
	class Assigner {
		private final double px = getX();
		private final double py = getY();
		private final String[] tn = teammatesName.toArray(new String[0]);
		private final double[] x = new double[tn.length];
		private final double[] y = new double[tn.length];
		String[] bestAssignment;
		double bestCost = Double.POSITIVE_INFINITY;
		
		Assigner() {
			for (int i=0; i<tn.length; i++) {
				if (tn[i].equals(getName())) {
					x[i] = getX();
					y[i] = getY();
				} else {
					x[i] = teammates.get(tn[i]).getX();
					y[i] = teammates.get(tn[i]).getY();
				}
			}
			// Fills one slot per team name, including this robot and dead teammates.
			assign(new String[teammatesName.size()], 0);
		}
		
		private double sqr(double v) {
			return v*v;
		}
		
		/**
		 * Enumerates enemies to the power of slots. For example, 3 known enemies and 4 names give
		 * 81 complete assignments.
		 */
		private void assign(String[] assignment, int idx) {
			if (idx < assignment.length) {
				for (String s: enemys.keySet()) {
					assignment[idx] = s;
					assign(assignment, idx+1);
				}
			} else {
				// An assignment that uses any dead enemy is dropped.
				for (String s: assignment) {
					if (dead.contains(s)) {
						return;
					}
				}
				double cost = 0;
				for (int i=0; i<assignment.length; i++) {
					cost += sqr(x[i]-enemys.get(assignment[i]).x) +
						sqr(y[i]-enemys.get(assignment[i]).y);
					// Favours enemies with low energy, and near ones through the squared distance.
					cost += 1000 * enemys.get(assignment[i]).sre.getEnergy();
				}
				for (String s: enemys.keySet()) {
					int count = 0;
					for (int i=0; i<assignment.length; i++) {
						if (!dead.contains(tn[i])) {
							if (assignment[i].equals(s)) {
								count++;
							}
						}
					}
					// A 1e6 penalty for an enemy with exactly one living attacker pushes the
					// result toward at least two attackers per enemy, or none.
					if (count == 1) {
						cost += 1e6;
					}
				}
				// Strict comparison keeps the first assignment found among equal costs.
				if (cost < bestCost) {
					bestCost = cost;
					bestAssignment = assignment.clone();
				}
			}
		}
	}

	/**
	 * The leader is the first living name in sorted order, and this call prints the time and that
	 * name each time it runs.
	 */
	private boolean isLeader() {
		for (String s: teammatesName) {
			if (!dead.contains(s)) {
				out.print(getTime());
				out.println(s);
				return s.equals(getName());
			}
		}
		return false;
	}
}
