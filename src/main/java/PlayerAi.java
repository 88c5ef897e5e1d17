/**
 * Steers scene nodes around a closed track. Each method checks a node's ground position (X and Z)
 * against track geometry and nudges it back with small turns about the vertical axis and sideways
 * moves. applyLayout fills the shared geometry fields: curve centers (centerX, centerY) and
 * (centerX, maxY), straight edges minX and maxX, and the inner radius. Until it runs those fields
 * are zero, so keepInside, checkPlayerWalls and controlPair depend on it; the track-four methods
 * use fixed coordinates, except keepInsideTrackFour's far-left curve, which reads radius. The wall
 * checks and controlPair also rewrite velocityCap and steerCap for each region they handle, and
 * turn a second node by the same angles without moving it; collide pushes apart two nodes whose
 * probe points come within 2 units.
 */
final class PlayerAi {
	
	
	/**
	 * Track geometry from applyLayout: the inner edge of each curve is radius from its center, the
	 * outer edge radius + 48, and the straights run from minX - 48 to minX and from maxX to maxX +
	 * 48.
	 */
	private float centerX = 0.0F;
	private float centerY = 0.0F;
	private float maxY = 0.0F;
	private float minX = 0.0F;
	private float maxX = 0.0F;
	private float radius = 0.0F;
	
	/**
	 * Scratch values overwritten on every call; nothing relies on them between calls.
	 */
	private float distance;
	private float ownDistance;
	private float otherDistance;

	private SceneNode [] pieces;

	/**
	 * Speed and steering limits, starting at 350 and 200, rewritten by the wall checks for each
	 * region they handle.
	 */
	float velocityCap = 350.0F;
	float steerCap = 200.0F;
	/**
	 * Gap to the outer wall for the current check, or on track four 175 minus the distance to a
	 * curve center.
	 */
	private float margin;
	/**
	 * Turned alongside pieces[0] by the wall checks but never moved here.
	 */
	private SceneNode partner;
	
	PlayerAi(SceneNode[] pieces, SceneNode partner) {
		// Keeps the caller's array itself, so later changes to its elements are seen by both
		// sides.
		this.pieces = pieces;
		for(int i = 0; i < pieces.length; i++)
			this.pieces[i] = pieces[i];
		this.partner = partner;
	}
	
	/**
	 * Only the first matching region is checked, so branch order decides the handling: a point
	 * with x above 225 and z below -550 counts as the far left corner, not the near right corner.
	 * Too close to a curve center, the node turns about +Y and moves left; too far, it turns about
	 * -Y and moves right. Returns true only when a correction was made, and false inside the band
	 * or outside every region.
	 */
	public final boolean keepInsideTrackFour(SceneNode piece) {
		float pX = piece.getX();
		float pZ = piece.getZ();
		if (pX > 193 && pZ < -550) {
			//far left corner
			distance = (float) Math.sqrt((pX - 225)*(pX - 225) + (pZ + 550)*(pZ + 550));
			if (!(distance > 127)) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(0.1F);
				if (!(distance > 129)) {
					piece.rotate(3, 0, 1, 0);
					piece.moveLeft(2);
				}
				return true;
			}
			if (!(distance < 169)) {
				piece.rotate(1, 0, -1, 0);
				piece.moveRight(0.1F);
				if (!(distance < 167)) {
					piece.rotate(3, 0, -1, 0);
					piece.moveRight(2);
				}
				return true;
			}
		} else if (pZ > 550 && pX > 120) {
			//far right corner
			distance = (float) Math.sqrt((pX - 225)*(pX - 225) + (pZ - 550)*(pZ - 550));
			if (!(distance > 125.0F)) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(0.1F);
				if (!(distance > 127.0F)) {
					piece.rotate(3, 0, 1, 0);
					piece.moveLeft(2);
				}
				return true;
			}
			if (!(distance < 173)) {
				piece.rotate(1, 0, -1, 0);
				piece.moveRight(0.1F);
				if (!(distance < 171)) {
					piece.rotate(3, 0, -1, 0);
					piece.moveRight(2);
				}
				return true;
			}
		} else if (pX < 120 && pZ > 637) {
			//far right corner
			distance = (float) Math.sqrt((pX - 225)*(pX - 225) + (pZ - 550)*(pZ - 550));
			if (!(distance > 125.0F)) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(0.1F);
				if (!(distance > 127.0F)) {
					piece.rotate(3, 0, 1, 0);
					piece.moveLeft(2);
				}
				return true;
			}
			if (!(distance < 173)) {
				piece.rotate(1, 0, -1, 0);
				piece.moveRight(0.1F);
				if (!(distance < 171)) {
					piece.rotate(3, 0, -1, 0);
					piece.moveRight(2);
				}
				return true;
			}
		} else if (pX > 225) {
			//near right corner
			if (!(pX < 398)) {
				piece.rotate(1, 0, -1, 0);
				piece.moveRight(0.2F);
				return true;
			}
			if (pX < 352) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(2);
				return true;
			}
		} else if((pX < -433 || pX < -358) && pZ < -340 && pZ > -523){
			//far left rectangle
			distance = (float) Math.sqrt((pX + 330)*(pX + 330) + (pZ + 405)*(pZ + 405));
			if (!(distance > 120)) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(0.1F);
				if (!(distance > radius + 2)) {
					piece.rotate(3, 0, 1, 0);
					piece.moveLeft(2);
				}
				return true;
			}

			if (!(distance < 173)) {
				piece.rotate(1, 0, -1, 0);
				piece.moveRight(0.1F);
				if (!(distance < radius + 46)) {
					piece.rotate(3, 0, -1, 0);
					piece.moveRight(2);
				}
				return true;
			}
		} else if (pX < 117 && pX > -475 && pZ > -340 && pZ < 637) {
			//mid rectangle
			float numA = (piece.getZ() - 612)*(-550);
			float numB = (piece.getX() - 117)*(-952);
			float diff;
			if (numA > numB)
				diff = numA - numB;
			else
				diff = numB - numA;
			if(diff < 3000) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(0.1F);
				if(diff < 2500) {
					piece.rotate(5, 0, 1, 0);
					piece.moveLeft(2);
				}
				return true;
			}

			// Beyond about 45.9 units the node turns about -Y, and moveLeft is given a negative
			// step rather than calling moveRight.
			if (diff > 50500) {
				piece.rotate(1, 0, -1, 0);
				piece.moveLeft(-0.1F);
				if(diff > 51000){
					piece.rotate(5, 0, -1, 0);
					piece.moveLeft(-2);
				}
				return true;
			}
		} else if (pZ < -523) {
			// top rectangle
			float numA = (piece.getZ() + 523)*(551);
			float numB = (piece.getX() + 358)*(-147);
			float diff;
			if (numA > numB)
				diff = numA - numB;
			else
				diff = numB - numA;
			if(diff < 3000) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(0.1F);
				if(diff < 2500) {
					piece.rotate(5, 0, 1, 0);
					piece.moveLeft(2);
				}
				return true;
			}
                        
			if (diff > 28000) {
				piece.rotate(1, 0, -1, 0);
				piece.moveLeft(-0.1F);
				if(diff > 28500){
					piece.rotate(5, 0, -1, 0);
					piece.moveLeft(-2);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike keepInsideTrackFour, returns true when the node lies inside the band, not when it was
	 * corrected. Beyond either curve center in z the band is radius to radius + 48 from that
	 * center; on a straight it is the 48-wide strip outside minX or maxX. A point with minX <= x
	 * <= maxX between the two centers matches no branch and returns false with no correction.
	 */
	public final boolean keepInside(SceneNode piece) {
		float pX = piece.getX();
		float pZ = piece.getZ();
		if (pZ < centerY) {
			// Example, layout 0: a node at (150, -300) is 225 from (150, -75), past radius + 48 =
			// 198, so it turns about -Y, moves right 0.1 and the method returns false.
			distance = (float) Math.sqrt((pX - centerX)*(pX - centerX) + (pZ - centerY)*(pZ - centerY));
			if (!(distance > radius)) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(1);
			} else if (!(distance < radius + 48)) {
				piece.rotate(1, 0, -1, 0);
				piece.moveRight(0.1F);
			}
			if (distance > radius && distance < radius+48) {
				return true;
			}
		} else if (pZ > maxY) {
			distance = (float) Math.sqrt((pX - centerX)*(pX - centerX) + (pZ - maxY)*(pZ - maxY));
			if (!(distance > radius)) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(1);
			} else if (!(distance < radius + 48)) {
				piece.rotate(1, 0, -1, 0);
				piece.moveRight(0.1F);
			}
			if (distance > radius && distance < radius+48) {
				return true;
			}
		} else if (pX < minX) {
			// At or beyond the outer line minX - 48 the node is turned back; within 2 of minX it
			// turns about +Y and moves left 1.
			if (!(pX > minX - 48)) {
				piece.rotate(1, 0, -1, 0);
				piece.moveRight(0.1F);
			} else if (!(pX < minX - 2)) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(1);
			}
			if (pX > minX-48) {
				return true;
			}
		} else if (pX > maxX) {
			// The right straight mirrors the left one, but its inner step triggers below maxX + 2
			// and moves 2 instead of 1.
			if(!(pX < maxX + 48)) {
				piece.rotate(1, 0, -1, 0);
				piece.moveRight(0.2F);
			} else if(pX < maxX + 2) {
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(2);
			}
			if(pX < maxX+48){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each probe point is the node's position minus twice matrix elements 2 and 10. When the
	 * probes are under 2 apart, the node whose probe is farther from the origin moves left 0.4 and
	 * the other moves right 0.4. Example: probes (3, 4) and (4, 4) are 1 apart, and 5 is less than
	 * about 5.66, so first moves right and second moves left.
	 */
	public final boolean collide(SceneNode first, SceneNode second) {
		float aX = first.getX() - 2*first.getMatrixElement(2);
		float bX = second.getX() - 2*second.getMatrixElement(2);
		float aZ = first.getZ() - 2*first.getMatrixElement(10);
		float bZ = second.getZ() - 2*second.getMatrixElement(10);
		distance = (float) Math.sqrt((aX - bX)*(aX - bX) + (aZ - bZ)*(aZ - bZ));
		if (distance < 2) {
			ownDistance = (float) Math.sqrt(aX*aX + aZ*aZ);
			otherDistance = (float) Math.sqrt(bX*bX + bZ*bZ);
			if (ownDistance > otherDistance) {
				first.moveLeft(0.4F);
				second.moveRight(0.4F);
			} else {
				first.moveRight(0.4F);
				second.moveLeft(0.4F);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Checks pieces[0] using its probe point and the layout fields, so it reacts before its actual
	 * position reaches a wall. Each step turns pieces[0] and partner by the same angle but moves
	 * only pieces[0], and the steps stack: near the outer curve one call can apply turns of 1, 1
	 * and 4.
	 */
	public final boolean checkPlayerWalls() {
		float lookX = pieces[0].getX() - 2*pieces[0].getMatrixElement(2);
		float lookZ = pieces[0].getZ() - 2*pieces[0].getMatrixElement(10);
		if (lookZ < centerY) {
			velocityCap = 900;
			steerCap = 70;
			distance = (float) Math.sqrt((lookX - centerX)*(lookX - centerX) + (lookZ - centerY)*(lookZ - centerY));
			// margin is the gap to the outer curve edge. In layout 0, a probe 190 from the center
			// gives 198 - 190 = 8, which applies only the first step and, being neither below 3
			// nor above 46, ends in false.
			margin = radius+48 - distance;
			if (margin < 20) {
				pieces[0].rotate(1, 0, -1, 0);
				partner.rotate(1, 0, -1, 0);
				pieces[0].moveRight(0.2F);
				if (margin < 3) {
					pieces[0].rotate(1, 0, -1, 0);
					partner.rotate(1, 0, -1, 0);
					pieces[0].moveRight(0.1F);
					if (margin < 2) {
						pieces[0].rotate(4, 0, -1, 0);
						partner.rotate(4, 0, -1, 0);
						pieces[0].moveRight(2);
					}
					return true;
				}
			} if (margin > 46) {
				steerCap = 900;
				pieces[0].rotate(1, 0, 1, 0);
				partner.rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.1F);
				if (margin > 47) {
					pieces[0].rotate(4, 0, 1, 0);
					partner.rotate(4, 0, 1, 0);
					pieces[0].moveLeft(2);
				}
				return true;
			}
		} else if (lookZ > maxY) {
			velocityCap = 900;
			steerCap = 70;
			distance = (float) Math.sqrt((lookX - centerX)*(lookX - centerX) + (lookZ - maxY)*(lookZ - maxY));
			margin = radius+48 - distance;
			if (margin < 20) {
				pieces[0].rotate(1, 0, -1, 0);
				partner.rotate(1, 0, -1, 0);
				pieces[0].moveRight(0.2F);
				if (margin < 3) {
					pieces[0].rotate(1, 0, -1, 0);
					partner.rotate(1, 0, -1, 0);
					pieces[0].moveRight(0.1F);
					if (margin < 2) {
						pieces[0].rotate(4, 0, -1, 0);
						partner.rotate(4, 0, -1, 0);
						pieces[0].moveRight(2);
					}
					return true;
				}
			}
			if (margin > 46) {
				steerCap = 900;
				pieces[0].rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.1F);
				partner.rotate(1, 0, 1, 0);
				if (margin > 47) {
					pieces[0].rotate(4, 0, 1, 0);
					partner.rotate(4, 0, 1, 0);
					pieces[0].moveLeft(2);
				}
				return true;
			}
		} else if (lookX < minX) {
			// Straights allow a higher steering cap (400) than curves (70).
			velocityCap = 800;
			steerCap = 400;
			// Distance of the probe from the outer line minX - 48. Below 20 it gets a 0.3 turn,
			// below 2 and below 1 larger turns, and true is returned only from 2 down.
			margin = lookX - (minX - 48);
			if (margin < 20) {
				pieces[0].rotate(0.3F, 0, -1, 0);
				partner.rotate(0.3F, 0, -1, 0);
				pieces[0].moveRight(0.1F);
				if (margin < 2) {
					pieces[0].rotate(1, 0, -1, 0);
					partner.rotate(1, 0, -1, 0);
					pieces[0].moveRight(0.1F);
					if (margin < 1) {
						pieces[0].rotate(3, 0, -1, 0);
						partner.rotate(3, 0, -1, 0);
						pieces[0].moveRight(2);
					}
					return true;
				}
			} else if (margin > 45) {
				steerCap = 900;
				pieces[0].rotate(1, 0, 1, 0);
				partner.rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.2F);
				if (margin > 46) {
					pieces[0].rotate(3, 0, 1, 0);
					partner.rotate(3, 0, 1, 0);
					pieces[0].moveLeft(2);
				}
				return true;
			}
		} else if (lookX > maxX) {
			velocityCap = 800;
			steerCap = 400;
			// Mirror of the left straight, measured inward from maxX + 48.
			margin = (maxX+48) - lookX;
			if (margin < 20) {
				pieces[0].rotate(0.3F, 0, -1, 0);
				partner.rotate(0.3F, 0, -1, 0);
				pieces[0].moveRight(0.1F);
				if (margin < 2) {
					pieces[0].rotate(1, 0, -1, 0);
					partner.rotate(1, 0, -1, 0);
					pieces[0].moveRight(0.1F);
					if (margin < 1) {
						pieces[0].rotate(3, 0, -1, 0);
						partner.rotate(3, 0, -1, 0);
						pieces[0].moveRight(2);
					}
					return true;
				}
			} else if (margin > 45) {
				steerCap = 900;
				pieces[0].rotate(1, 0, 1, 0);
				partner.rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.2F);
				if (margin > 46) {
					pieces[0].rotate(3, 0, 1, 0);
					partner.rotate(3, 0, 1, 0);
					pieces[0].moveLeft(2);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks pieces[0]'s position rather than a probe point, with fixed coordinates and the same
	 * region order as keepInsideTrackFour. Curves use margin = 175 - distance, which puts the
	 * outer edge at 175 from the center. Unlike checkPlayerWalls, margin < 22 (distance above 153)
	 * returns true after only the first step.
	 */
	public final boolean checkPlayerWallsTrackFour() {
		float pX = pieces[0].getX();
		float pZ = pieces[0].getZ();
		if (pX > 193 && pZ < -550) {
			//far left corner
			velocityCap = 800;
			steerCap = 70;
			distance = (float) Math.sqrt((pX - 225)*(pX - 225) + (pZ + 550)*(pZ + 550));
			// Example: a node 160 from (225, -550) has margin 15, so it gets the turn of 1 and the
			// 0.2 move and returns true.
			margin = 175 - distance;
			if (margin > 48) {
				pieces[0].rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.1F);
				partner.rotate(1, 0, 1, 0);
				if (margin > 47) {
					pieces[0].rotate(3, 0, 1, 0);
					// This corner's second inward step moves 0.4, where the other curves move 2.
					pieces[0].moveLeft(0.4F);
					partner.rotate(3, 0, 1, 0);
				}
				return true;
			}
			if (margin < 22) {
				pieces[0].rotate(1, 0, -1, 0);
				partner.rotate(1, 0, -1, 0);
				pieces[0].moveRight(0.2F);
				if(margin < 4) {
					pieces[0].rotate(1, 0, -1, 0);
					pieces[0].moveRight(0.1F);
					partner.rotate(1, 0, -1, 0);
					if(margin < 3){
						pieces[0].rotate(3, 0, -1, 0);
						pieces[0].moveRight(2);
						partner.rotate(3, 0, -1, 0);
					}
				}
				return true;
			}
		} else if (pZ > 550 && pX > 120) {
			//far right corner
			velocityCap = 800;
			steerCap = 70;
			distance = (float) Math.sqrt((pX - 225)*(pX - 225) + (pZ - 550)*(pZ - 550));
			margin = 175 - distance;
			if (margin > 48) {
				pieces[0].rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.1F);
				partner.rotate(1, 0, 1, 0);
				if (margin > 47) {
					pieces[0].rotate(3, 0, 1, 0);
					pieces[0].moveLeft(2);
					partner.rotate(3, 0, 1, 0);
				}
				return true;
			}
			if (margin < 22) {
				pieces[0].rotate(1, 0, -1, 0);
				partner.rotate(1, 0, -1, 0);
				pieces[0].moveRight(0.2F);
				if(margin < 4) {
					pieces[0].rotate(1, 0, -1, 0);
					pieces[0].moveRight(0.1F);
					partner.rotate(1, 0, -1, 0);
					if(margin < 3){
						pieces[0].rotate(3, 0, -1, 0);
						pieces[0].moveRight(2);
						partner.rotate(3, 0, -1, 0);
					}
				}
				return true;
			}
		} else if (pX < 120 && pZ > 637) {
			//far right corner
			velocityCap = 800;
			steerCap = 70;
			distance = (float) Math.sqrt((pX - 225)*(pX - 225) + (pZ - 550)*(pZ - 550));
			margin = 175 - distance;
			if (margin > 48) {
				pieces[0].rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.1F);
				partner.rotate(1, 0, 1, 0);
				if (margin > 47) {
					pieces[0].rotate(3, 0, 1, 0);
					pieces[0].moveLeft(2);
					partner.rotate(3, 0, 1, 0);
				}
				return true;
			}
			if (margin < 22) {
				pieces[0].rotate(1, 0, -1, 0);
				partner.rotate(1, 0, -1, 0);
				pieces[0].moveRight(0.2F);
				if(margin < 4) {
					pieces[0].rotate(1, 0, -1, 0);
					pieces[0].moveRight(0.1F);
					partner.rotate(1, 0, -1, 0);
					if(margin < 3){
						pieces[0].rotate(3, 0, -1, 0);
						pieces[0].moveRight(2);
						partner.rotate(3, 0, -1, 0);
					}
				}
				return true;
			}
		} else if (pX > 225) {
                    
			//near right corner
			velocityCap = 800;
			steerCap = 400;
			// Gap to x = 398: below 22 (x above 376) a 0.3 turn is applied, and true is returned
			// only once the gap drops under 2.
			margin = 398 - pX;
			if (margin < 22) {
				pieces[0].rotate(0.3F, 0, -1, 0);
				pieces[0].moveRight(0.1F);
				partner.rotate(0.3F, 0, -1, 0);
				if (margin < 2) {
					pieces[0].rotate(1, 0, -1, 0);
					pieces[0].moveRight(0.2F);
					partner.rotate(1, 0, -1, 0);
					if(margin < 1){
						pieces[0].rotate(5, 0, -1, 0);
						pieces[0].moveRight(2);
						partner.rotate(5, 0, -1, 0);
					}
					return true;
				}
			} else if (margin > 46) {
				pieces[0].rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.2F);
				partner.rotate(1, 0, 1, 0);
				if(margin > 45){
					pieces[0].rotate(5, 0, 1, 0);
					pieces[0].moveLeft(2);
					partner.rotate(5, 0, 1, 0);
				}
				return true;
			}
		} else if((pX < -433 || pX < -358) && pZ < -340 && pZ > -523){
			//far left rectangle
			velocityCap = 800;
			steerCap = 70;
			distance = (float) Math.sqrt((pX + 330)*(pX + 330) + (pZ + 405)*(pZ + 405));
			margin = 175 - distance;
			if (margin > 48) {
				pieces[0].rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.1F);
				partner.rotate(1, 0, 1, 0);
				if (margin > 47) {
					pieces[0].rotate(3, 0, 1, 0);
					pieces[0].moveLeft(2);
					partner.rotate(3, 0, 1, 0);
				}
				return true;
			}

			if (margin < 22) {
				pieces[0].rotate(1, 0, -1, 0);
				partner.rotate(1, 0, -1, 0);
				pieces[0].moveRight(0.2F);
				if(margin < 4) {
					pieces[0].rotate(1, 0, -1, 0);
					pieces[0].moveRight(0.1F);
					partner.rotate(1, 0, -1, 0);
					if(margin < 3){
						pieces[0].rotate(3, 0, -1, 0);
						pieces[0].moveRight(2);
						partner.rotate(3, 0, -1, 0);
					}
				}
				return true;
			}
		} else if (pX < 117 && pX > -475 && pZ > -340 && pZ < 637) {
			//mid rectangle
			velocityCap = 800;
			steerCap = 400;
			float numA = (pieces[0].getZ() - 612)*(-550);
			float numB = (pieces[0].getX() - 117)*(-952);
			float diff;
			if (numA > numB)
				diff = numA - numB;
			else
				diff = numB - numA;
			if(diff < 3000) {
				// Near the inner line the steering cap rises to 900 before the node is turned
				// back.
				steerCap = 900;
				pieces[0].rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.1F);
				partner.rotate(1, 0, 1, 0);
				if(diff < 2500) {
					pieces[0].rotate(5, 0, 1, 0);
					pieces[0].moveLeft(2);
					partner.rotate(5, 0, 1, 0);
				}
				return true;
			}

			// Same line measure as in keepInsideTrackFour: 36000 is about 32.7 units and starts a
			// light 0.3 turn, but true is returned only beyond 50500 (about 45.9).
			if (diff > 36000) {
				pieces[0].rotate(0.3F, 0, -1, 0);
				pieces[0].moveLeft(-0.1F);
				partner.rotate(0.3F, 0, -1, 0);
				if (diff > 50500) {
					pieces[0].rotate(1, 0, -1, 0);
					pieces[0].moveLeft(-0.1F);
					partner.rotate(1, 0, -1, 0);
					if(diff > 51000){
						pieces[0].rotate(5, 0, -1, 0);
						pieces[0].moveLeft(-2);
						partner.rotate(5, 0, -1, 0);
					}
					return true;
				}
			}
		} else if (pZ < -523) {
			// top rectangle
			velocityCap = 800;
			steerCap = 400;
			float numA = (pieces[0].getZ() + 523)*(551);
			float numB = (pieces[0].getX() + 358)*(-147);
			float diff;
			if (numA > numB)
				diff = numA - numB;
			else
				diff = numB - numA;
			if(diff < 3000) {
				steerCap = 900;
				pieces[0].rotate(1, 0, 1, 0);
				pieces[0].moveLeft(0.1F);
				partner.rotate(1, 0, 1, 0);
				if(diff < 2500) {
					pieces[0].rotate(5, 0, 1, 0);
					pieces[0].moveLeft(2);
					partner.rotate(5, 0, 1, 0);
				}
				return true;
			}
                        
			// 18000 is about 31.6 units from the top line; true is returned only above 28000
			// (about 49.1).
			if (diff > 18000) {
				pieces[0].rotate(0.3F, 0, -1, 0);
				pieces[0].moveLeft(-0.1F);
				partner.rotate(0.3F, 0, -1, 0);
				if (diff > 28000) {
					pieces[0].rotate(1, 0, -1, 0);
					pieces[0].moveLeft(-0.1F);
					partner.rotate(1, 0, -1, 0);
					if(diff > 28500){
						pieces[0].rotate(5, 0, -1, 0);
						pieces[0].moveLeft(-2);
						partner.rotate(5, 0, -1, 0);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Runs the same thresholds and steps as checkPlayerWalls on the given piece, turning companion
	 * with it. It writes the same velocityCap and steerCap fields, so calling it after a pieces[0]
	 * check replaces the caps that check set.
	 */
	public final boolean controlPair(SceneNode piece, SceneNode companion) {
		float lookX = piece.getX() - 2*piece.getMatrixElement(2);
		float lookZ = piece.getZ() - 2*piece.getMatrixElement(10);
		if (lookZ < centerY) {
			velocityCap = 900;
			steerCap = 70;
			distance = (float) Math.sqrt((lookX - centerX)*(lookX - centerX) + (lookZ - centerY)*(lookZ - centerY));
			margin = radius+48 - distance;
			if (margin < 20) {
				piece.rotate(1, 0, -1, 0);
				companion.rotate(1, 0, -1, 0);
				piece.moveRight(0.2F);
				if (margin < 3) {
					piece.rotate(1, 0, -1, 0);
					companion.rotate(1, 0, -1, 0);
					piece.moveRight(0.1F);
					if (margin < 2) {
						piece.rotate(4, 0, -1, 0);
						companion.rotate(4, 0, -1, 0);
						piece.moveRight(2);
					}
					return true;
				}
			}
			if (margin > 46) {
				steerCap = 900;
				piece.rotate(1, 0, 1, 0);
				companion.rotate(1, 0, 1, 0);
				piece.moveLeft(0.1F);
				if (margin > 47) {
					piece.rotate(4, 0, 1, 0);
					companion.rotate(4, 0, 1, 0);
					piece.moveLeft(2);
				}
				return true;
			}
		} else if (lookZ > maxY) {
			velocityCap = 900;
			steerCap = 70;
			distance = (float) Math.sqrt((lookX - centerX)*(lookX - centerX) + (lookZ - maxY)*(lookZ - maxY));
			margin = radius+48 - distance;
			if (margin < 20) {
				piece.rotate(1, 0, -1, 0);
				companion.rotate(1, 0, -1, 0);
				piece.moveRight(0.2F);
				if (margin < 3) {
					piece.rotate(1, 0, -1, 0);
					companion.rotate(1, 0, -1, 0);
					piece.moveRight(0.1F);
					if (margin < 2) {
						piece.rotate(4, 0, -1, 0);
						companion.rotate(4, 0, -1, 0);
						piece.moveRight(2);
					}
					return true;
				}
			}
			if (margin > 46) {
				steerCap = 900;
				piece.rotate(1, 0, 1, 0);
				piece.moveLeft(0.1F);
				companion.rotate(1, 0, 1, 0);
				if (margin > 47) {
					piece.rotate(4, 0, 1, 0);
					companion.rotate(4, 0, 1, 0);
					piece.moveLeft(2);
				}
				return true;
			}
		} else if (lookX < minX) {
			velocityCap = 800;
			steerCap = 400;
			margin = lookX - (minX - 48);
			if (margin < 20) {
				piece.rotate(0.3F, 0, -1, 0);
				companion.rotate(0.3F, 0, -1, 0);
				piece.moveRight(0.1F);
				if (margin < 2) {
					piece.rotate(1, 0, -1, 0);
					companion.rotate(1, 0, -1, 0);
					piece.moveRight(0.1F);
					if (margin < 1) {
						piece.rotate(3, 0, -1, 0);
						companion.rotate(3, 0, -1, 0);
						piece.moveRight(2);
					}
					return true;
				}
			} else if (margin > 45) {
				steerCap = 900;
				piece.rotate(1, 0, 1, 0);
				companion.rotate(1, 0, 1, 0);
				piece.moveLeft(0.2F);
				if (margin > 46) {
					piece.rotate(3, 0, 1, 0);
					companion.rotate(3, 0, 1, 0);
					piece.moveLeft(2);
				}
				return true;
			}
		} else if (lookX > maxX) {
			velocityCap = 800;
			steerCap = 400;
			margin = (maxX+48) - lookX;
			if (margin < 20) {
				piece.rotate(0.3F, 0, -1, 0);
				companion.rotate(0.3F, 0, -1, 0);
				piece.moveRight(0.1F);
				if (margin < 2) {
					piece.rotate(1, 0, -1, 0);
					companion.rotate(1, 0, -1, 0);
					piece.moveRight(0.1F);
					if (margin < 1) {
						piece.rotate(3, 0, -1, 0);
						companion.rotate(3, 0, -1, 0);
						piece.moveRight(2);
					}
					return true;
				}
			} else if (margin > 45) {
				steerCap = 900;
				piece.rotate(1, 0, 1, 0);
				companion.rotate(1, 0, 1, 0);
				piece.moveLeft(0.2F);
				if (margin > 46) {
					piece.rotate(3, 0, 1, 0);
					companion.rotate(3, 0, 1, 0);
					piece.moveLeft(2);
				}
				return true;
			}
		}
		return false;
	}
	
	// Select the layout profile for the AI controller
	final void applyLayout(int layout) {
		// Layouts 0 and 1 differ only in the first curve center (z = -75 or -375). In layouts 0 to
		// 2, minX and maxX equal centerX minus and plus radius, for example 225 - 125 = 100. Case
		// 3 sets only radius and keeps the other fields from the previous layout, or zero; any
		// other value changes nothing.
		switch (layout) {
			case 0:
				centerX = 150;
				centerY = -75;
				maxY = 375;
				minX = 0;
				maxX = 300;
				radius = 150;
			break;
			case 1:
				centerX = 150;
				centerY = -375;
				maxY = 375;
				minX = 0;
				maxX = 300;
				radius = 150;
			break;
			case 2:
				// These curve centers, (225, -550) and (225, 550), are the corner centers the
				// track-four methods use.
				centerX = 225;
				centerY = -550;
				maxY = 550;
				minX = 100;
				maxX = 350;
				radius = 125;
			break;
			case 3:
				radius = 120;
			break;
		}
	}
	
}
