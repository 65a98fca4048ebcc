/**
 * Models one die: the four faces around its roll axis, a skull face marked by the value 101, and
 * per-frame counters. startRollLeft or startRollRight arms rollFrame, and tick advances it and on
 * the fourth call turns the faces with rollLeft or rollRight. startClearing arms a clear that
 * stepClearing counts down, sharing cooldown with tick. update runs the skull counters, the offset
 * script chosen by setTimer and the random delay countdown, with every random value drawn from
 * GameModel.nextRandomInt.
 */
public final class DiceState {
	private byte colour;
	public byte top;
	public byte front;
	public byte back; // face opposite the front
	private byte bottom; // face opposite the top
	public int rollCounter;
	public int pendingCount;

	private byte flags; // bit 0 = has a skull, bit 1 = clearing
	public byte cooldown; // countdown before a clearing die goes, or of a turn

	public byte timer; // Animation play timer
	private byte phase; // countdown, restarted when it runs out

	public int delay; // random countdown, restarted when it reaches zero

	private int flashTimer; // when it runs out, delay is set to 6
	public byte offset; // display offset stepped by the timer animation

	// set to 0, 1 or 2 at each animation step
	public int pendingMove = 0;

	public byte rollFrame; // 0 = no movement; counts up from 1 or 6 while a roll is under way

	private byte mode; // 1 = idle, 2 = busy

	public DiceState(int colour, int topFace, int frontFace, int sideFace) {
		this.colour = (byte) colour;
		this.front = (byte) frontFace;
		// Opposite faces sum to 7: front 2 gives back 5, and top 1 gives bottom 6.
		this.back = (byte) (7 - frontFace);
		this.top = (byte) topFace;
		this.bottom = (byte) (7 - topFace);
		this.flags = 0;
		// Only a die built with the skull on top gets randomized skull counters.
		if (this.isSkullUp()) {
			this.timer = (byte) (GameModel.nextRandomInt() & 63);
			this.phase = (byte) (5 + (GameModel.nextRandomInt() & 31));
			this.flashTimer = GameModel.nextRandomInt() & 255;
		}
		this.delay = 0;
		// Range 30..227: (3 + 0..7) * 10 plus 0..127, so draws of 2 and 15 give 50 + 15 = 65.
		this.delay = (3 + (GameModel.nextRandomInt() & 7)) * 10 + (GameModel.nextRandomInt() & 127);
		this.mode = 1;
	}

	public final int getColour() {
		if (isSkullUp()) {
			return 2;
		}
		return this.colour;

	}

	public final void setColour(int value) {
		this.colour = (byte) value;
	}

	public final void setPendingCount(int value) {
		this.pendingCount = (byte) value;
	}
	public final boolean tick() {
		// A left roll armed at 1 fires at 5 and a right roll armed at 6 fires at 10, each on the
		// fourth tick; cooldown waits while a roll is armed.
		if (this.rollFrame != 0) {
			this.rollFrame++;
			if (this.isRollingLeft()) {
				if (this.rollFrame == 5) {
					this.rollLeft(1);
				}
			} else if (this.rollFrame == 10) {
				this.rollRight(1);
			}
		} else if (this.cooldown > 0) {
			this.cooldown--;
		}
		return this.isRolling();
	}

	public final int rollLeft(int count) {
		for (int step = 0; step < count; ++step) {
			// Faces turn only while the top is 1..6, so a skull-up die stays put.
			if (this.top > 0 && this.top <= 6) {
				this.rollFrame = 0;
				// Top 1, front 2, back 5, bottom 6 becomes top 5, front 1, bottom 2, back 6.
				byte old = this.back;
				this.back = this.bottom;
				this.bottom = this.front;
				this.front = this.top;
				this.top = old;
				this.markBusy();
			}
		}
		return this.top;
	}

	public final int rollRight(int count) {
		for (int step = 0; step < count; ++step) {
			if (this.top > 0 && this.top <= 6) {
				this.rollFrame = 0;
				// The inverse turn: the same die becomes top 2, front 6, bottom 5, back 1.
				byte frontOld = this.front;
				this.front = this.bottom;
				this.bottom = this.back;
				this.back = this.top;
				this.top = frontOld;
				this.markBusy();
			}
		}
		return this.top;
	}

	public final void setStateIdle() {
		this.mode = 1;
	}

	public final boolean isActive() {
		if (this.mode == 0) {
			return false;
		}
		return true;
	}

	public final void markBusy() {
		this.mode = 2;
	}

	public final int startRollLeft() {
		if (this.top > 0 && this.top <= 6 && this.rollFrame == 0) {
			this.setStateIdle();
			this.rollFrame = 1;
		}

		// Returns 1 when this roll will bring the skull up, since rollLeft moves the back face
		// onto the top; startRollRight checks front for the same reason.
		if (this.back == 101) {
			return 1;
		}
		return 0;
	}

	/**
	 * Starts a frontward move at 6 so that isRollingLeft reports false and tick rolls right.
	 */
	public final int startRollRight() {
		if (this.top > 0 && this.top <= 6 && this.rollFrame == 0) {
			this.setStateIdle();
			this.rollFrame = 6;
		}
		if (this.front == 101) {
			return 1;
		}
		return 0;
	}
	public final void placeSkull(boolean useTop) {
		// Only the first call places the skull and sets bit 0, but every call redraws timer.
		if ((this.flags & 1) == 0) {
			if (useTop) {
				this.top = 101;
			} else {
				this.bottom = 101;
			}
			this.flags = (byte) (this.flags | 1);
		}
		this.timer = (byte) (GameModel.nextRandomInt() & 63);
	}

	public final boolean isRollingLeft() {
		// rollFrame 0 also returns true, so callers test rollFrame first, as tick does.
		if (this.rollFrame < 6) {
			return true;
		}
		return false;
	}

	public final void startClearing() {
		// Starts a clear that stepClearing finishes after four frames.
		this.setStateIdle();
		this.cooldown = 4;
		this.flags = (byte) (this.flags | 2);
	}

	public final void startTurnCountdown(int amount) {
		this.cooldown = (byte) amount;
		this.setStateIdle();
	}

	public final int setDelay(int delayCounter) {
		this.delay = delayCounter;
		return delayCounter;
	}

	public final boolean isRolling() {
		if (this.top == 0) {
			return false;
		} else if (this.isSkullUp()) {
			return false;
		} else if (this.rollFrame != 0) {
			return true;
		}
		return false;
	}

	public final boolean hasSkull() {
		if ((this.flags & 1) == 1) {
			return true;
		}
		return false;
	}

	public final boolean isSkullUp() {
		if (this.top == 101) {
			return true;
		}
		return false;
	}

	// true when the top value is beyond the six die faces
	public final boolean isTopSpecial() {
		if (this.top > 6) {
			return true;
		}
		return false;
	}

	public final void turnSkullUp() {
		this.cancelClearing();
		if (this.top == 101) {
			return;
		} else if (this.front == 101) {
			this.rollRight(1);
		}

		if (this.back == 101) {
			this.rollLeft(1);
		}

		if (this.bottom == 101) {
			this.rollRight(2);
		}
	}

	private void cancelClearing() {
		// The mask 61 clears bit 1, ending any clear, and keeps the skull bit.
		this.flags = (byte) (this.flags & 61);
	}

	public final boolean isClearing() {
		if ((this.flags & 2) == 2) {
			return true;
		}
		return false;
	}

	private boolean advanceIfReady() {
		if ((this.flags & 2) != 2) {
			return false;
		} else if (this.cooldown <= 0) {
			this.markBusy();
			return true;
		}
		return false;
	}

	public final void reset() {
		this.cooldown = 0;
		this.timer = 0;
		this.offset = 0;
		this.pendingMove = 0;
		this.rollFrame = 0;
	}

	public final boolean stepClearing() {
		if (this.isClearing()) {
			// Starting from the 4 that startClearing sets, calls return false three times and then
			// true; tick also decrements cooldown when no roll is armed.
			this.cooldown--;
			return this.advanceIfReady();
		}
		return false;
	}
	public final void update() {
		timerStep: {
			// Skull up: instead of the offset script, timer reloads at 30..93 and phase at 10..25.
			if (this.top == 101) {
				this.timer--;
				if (this.timer <= 0) {
					this.timer = (byte) (30 + (GameModel.nextRandomInt() & 63));
				}
				this.phase--;
				if (this.phase <= 0) {
					this.phase = (byte) (10 + (GameModel.nextRandomInt() & 15));
				}
			} else if (this.timer > 0) {
				this.timer++;
				switch (this.timer) {
				case 1:
					this.pendingMove = 0;
					break timerStep;
				case 2:
					this.offset = (byte) (this.offset + 4);
					this.pendingMove = 1;
					break timerStep;
				case 3:
					this.offset = (byte) (this.offset + 3);
					this.pendingMove = 1;
					break timerStep;
				case 4:
					this.offset = (byte) (this.offset - 6);
					this.pendingMove = 1;
					break timerStep;
				case 5:
					this.offset = (byte) (this.offset - 5);
					this.pendingMove = 1;
					break timerStep;
				case 6:
					this.offset = (byte) (this.offset - 2);
					this.pendingMove = 0;
					break timerStep;
				case 7:
					this.timer = -1;
					this.offset = 0;
					this.pendingMove = 0;
					break timerStep;
				case 8:
					this.pendingMove = 0;
					break timerStep;
				case 9:
					this.offset = (byte) (this.offset + 1);
					this.pendingMove = 0;
					break timerStep;
				case 10:
					this.offset = (byte) (this.offset + 3);
					this.pendingMove = 1;
					break timerStep;
				case 11:
					this.offset = (byte) (this.offset - 2);
					this.pendingMove = 0;
					break timerStep;
				case 12:
					this.offset = (byte) (this.offset - 4);
					this.pendingMove = 0;
					break timerStep;
				case 13:
					this.offset = (byte) (this.offset + 2);
					this.pendingMove = 0;
					break timerStep;
				case 14:
					this.timer = -1;
					this.offset = 0;
					this.pendingMove = 0;
					break timerStep;
				case 15:
					this.pendingMove = 0;
					break timerStep;
				case 16:
					this.offset = 0;
					this.pendingMove = 0;
					break timerStep;
				case 17:
					this.offset = (byte) (this.offset + 1);
					this.pendingMove = 0;
					break timerStep;
				case 18:
					this.pendingMove = 2;
					break timerStep;
				case 19:
					this.offset = (byte) (this.offset - 1);
					this.pendingMove = 0;
					break timerStep;
				case 20:
					this.pendingMove = 0;
					break timerStep;
				case 21:
					this.timer = -1;
					this.offset = 0;
					this.pendingMove = 0;
					break;
				}
			}
		}

		// A delay of 0 stays 0; otherwise it reloads at 30..355 on reaching zero.
		if (this.delay > 0) {
			this.delay--;
			if (this.delay == 0) {
				this.delay = (3 + (GameModel.nextRandomInt() & 7)) * 10 + (GameModel.nextRandomInt() & 255);
			}
		}

		// Runs after the delay step, so the 6 from triggerFlash sets delay to 6 on the sixth
		// update.
		if (this.flashTimer > 0) {
			this.flashTimer--;
			if (this.flashTimer == 0) {
				this.delay = 6;
			}
		}
	}

	public final void setTimer(byte value) {
		if (this.top != 101) {
			this.timer = value;
		}
	}

	public final int isNearlyDone() {
		// A die not built skull-up keeps phase 0 until it is updated skull-up, so it reports 1.
		if (this.phase < 2) {
			return 1;
		}
		return 0;
	}

	public final void triggerFlash() {
		this.flashTimer = 6;
	}
}
