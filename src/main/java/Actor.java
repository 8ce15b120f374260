/*
 * Simulates and draws actors moving along a scrolling track, the player among them. readFromStream
 * fills a non-player actor from tagged stream fields and falls back to per-kind static tables,
 * then Entity reads its own data. Each frame, updateAll resets the shared visibleActors list, runs
 * updateFrame on the player and then on each given actor, and sorts the collected entries by
 * descending posX. drawAll must come after it, since it walks that list to draw the sprites, the
 * player's overlays and the target's health band. Movement uses 1/16-unit fixed point: velocity
 * eases toward targetSpeed and posY steps toward targetLateral, while slopes, collisions and AI
 * change those targets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Actor extends Entity
{ 
  // actors drawn this frame, the player included
  public static Actor[] visibleActors;
  /**
   * Number of filled visibleActors slots; updateAll resets it and updateFrame raises it as actors
   * are found visible, within the 16 slots that ensurePool allocates.
   */
  public static int visibleCount = 0;
  /**
   * Static, so shared by every actor: the tick after which the type 2 target may draw a new
   * jitter.
   */
  public static int nextAttackTick;
  public int kind = 0;
  public byte baseValue;
  public byte defense = 0;
  public int range = 0;
  public int hitPoints = 0;
  /**
   * Three target speeds: [0] within range of the player, [1] when the player is at or past this
   * actor, and [2] when this actor is ahead; filled by tag 3 or by initAttackTable.
   */
  public byte damageTable[] = null;
  /**
   * Static, so a tag 5 read for any actor changes it for all actors; updateFrame uses it to pick
   * animation frames.
   */
  public static byte speed = 10;
  
  public static int stepTable[];
  public static byte baseTable[];
  public static byte defenseTable[];
  public static byte hitPointsTable[];
  public static byte sizeTable[];
  public static byte rangeTable[];
  public static int layerTable[];
  
  public int posX;
  /**
   * posX with 4 fractional bits; each frame adds velocity here and posX is this value shifted
   * right by 4, so a velocity of 24 advances posX by 1.5 units per frame.
   */
  public int fixedPosX;
  public int posY;
  public int speedScale;
  public int velocity;//moving speed
  public int verticalSpeed;
  public int targetSpeed;
  public short jitter;
  public int attackTimer;// countdown to the next lateral retarget
  /**
   * posY steps toward this value by at most 10 per frame; slopes, knockback and AI change it.
   */
  public int targetLateral;
  public int type;
  public int ageTicks;
  
  public boolean invincible;
  public boolean stunned;
  public static int effectTimer;     // value shown by the hit effect
  private static int effectFrames;     // frames left for the hit effect
  public static byte pendingHitDir;       // offset and direction of the pending hit sprite
  /**
   * Decremented on each player draw in drawAll, with no floor in this class.
   */
  public static int hitFlashTicks;
  
  public byte health;
  public byte maxHealth;
  public byte acceleration = 1;//speed with which the character gains momentum
  
  public static final Random random = new Random( System.currentTimeMillis() );  

  public Actor()
  {
    ensurePool();
  }

  /**
   * Allocates the shared slot array only the first time, so each later Actor reuses the same 16
   * slots.
   */
  private void ensurePool()
  { // shared slots for visible actors
    if( visibleActors == null )
    {
      visibleActors = new Actor[16];
    }
  }
  
  /**
     * Description: reads the actor's properties from the <code>DataInputStream</code>.
     * Properties of the player are not read here; missing values are taken
     * from the tables for the actor's kind.
     * Uses method <code>readFromStream(DataInputStream)</code> of <code>Entity</code>
     * to set the remaining properties the object.
     *
     * @param dis <code>DataInputStream</code> to read the properties of the Actor object
     * written to the input stream.
     *
     * @exception java.io.IOException if any input/output error occurs.
     */

  public final void readFromStream( final DataInputStream dis )
    throws IOException
  {
    // The player keeps its state; only Entity's part is read for it.
    if( this != GameState.player ) {
      // do not read player state
      int count = dis.readShort();
      // Runs count times, so a count of zero or less reads no tags. Each tag byte is followed by
      // its value; a tag not listed below reads nothing more.
      while( -- count >= 0 ) {
		byte _tag = dis.readByte();
		switch( _tag ) {
		case 0:	// defense
		    defense = dis.readByte();
		break;
		case 1:	// range
		    range = dis.readInt();
		break;
		case 2:	// hitPoints
		    hitPoints = dis.readInt();
		break;
		case 3:	// damage table
		    int _length = dis.readShort();
		    damageTable = new byte[_length];
		    dis.readFully( damageTable, 0, damageTable.length );
		    // damageTable was just set, so this test depends on hitPoints alone: if tag 2 has not
		    // come earlier, or was zero, the actor starts out aiming at the close-range speed.
		    if( hitPoints == 0 && damageTable != null ) {
		      targetSpeed = damageTable[0];
		    }
		break;
		case 5:	// speed
		    speed = dis.readByte();
		break;
		case 6:	// posX
			posX = dis.readInt();
			  // For example, posX 100 gives fixedPosX 1600.
			  fixedPosX = (posX << 4); // fixed point
			break;
		case 7:	// posY
			// The byte is doubled, so -60 in the stream gives posY -120; targetLateral is set to
			// the same value, so the actor starts without turning.
			speedScale = dis.readByte();
		    speedScale <<= 1;
		    posY = this.targetLateral = speedScale;
		break;
		case 8:	// kind
			kind = dis.readByte();
			break;
		case 9:	// baseValue
			this.baseValue = dis.readByte();
			break;
		case 10: // invincible
			this.invincible = dis.readBoolean();
			break;
		case 11: // stunned
		    stunned = dis.readBoolean();
		break;
		}
      }
      // A default applies only where a value is still zero, so a zero written in the stream is
      // also replaced by the table value. The table path leaves targetSpeed unset.
      if(damageTable == null) {
          initAttackTable(baseTable[ kind ]);
      }
      if( defense == 0 ) {
        defense = defenseTable[ kind ];
      }
      if( range == 0 ) {
		range = rangeTable[ kind ];
      }
      if( hitPoints == 0 ) {
		hitPoints = hitPointsTable[ kind ];
      }
      // maxHealth always comes from the table and never from the stream.
      maxHealth = sizeTable[ kind ];
      // tougher once a level is completed, except in demo mode
      if( GameCanvas.levelsCompleted > 0 && !GameCanvas.demoMode)
      {
        // Cuts defense by a third in integer steps, so 10 becomes 7; a negative defense such as -6
        // becomes -4 and is then clamped to 0. hitPoints then rises by 20, capped at 100.
        defense -= defense / 3;
        if( defense < 0 )
        {
          defense = 0;
        }
        hitPoints += 20;
        if( hitPoints > 100 )
        {
          hitPoints = 100;
        }
      }
    }
    // Runs for the player too, after the actor tags, so the Entity data follows them in the
    // stream.
    super.readFromStream( dis );
  }  
  
  /**
   * Pushes this actor away from another one: odds is the pusher's posY minus ours and far is the
   * pusher's posX minus ours. targetLateral moves away from the pusher by half of odds plus
   * howMuch. velocity drops by howMuch when the pusher is level or ahead and rises by half of
   * howMuch when it is behind. For example, odds 20, far 5 and howMuch 4 change targetLateral by
   * -14 and velocity by -4.
   */
  public final void knockback(int odds, int far,
		int howMuch)
  {
    targetLateral -= odds >> 1;
    if( odds < 0)
    {
      targetLateral += howMuch;
    } else {
      targetLateral -= howMuch;
    }
    if ( far >= 0 ) {
      velocity -= howMuch;
    } else {
      velocity += howMuch >> 1;
    }
  }
  
  public final void updateFrame()
  { //if actor is not active, do nothing
	// Inactive actors skip even Entity's update.
	if ( !super.active ) return;
    super.updateFrame();
    final Actor thePlayer = GameState.player;
    if( this == thePlayer )
    {
      // The player works the other way round: posX is pinned just past scrollStart and posY is
      // derived from its screenX, then it joins the visible list without running any AI.
      posX = 1 + GameState.current.scrollStart;
      posY = screenX - GameState.playerRoadX;
      this.screenY = GameState.current.groundY[1];
      if( GameState.hudVisible ) 
      {
        screenY -= 70;
        // slide up/down when boosted
        if( GameState.current.boosting )
        {
          // bonusOffset climbs 2 per frame while boosting, reaching 12 from 0, and falls 1 per
          // frame afterwards unless boostLocked holds it.
          if( GameState.bonusOffset < 12 )
          {
            GameState.bonusOffset += 2;
          }
          // Boosting ends once boostTimer is negative, unless boostLocked is set.
          if( GameState.current.boostTimer < 0 && !GameState.current.boostLocked )
          {
            GameState.current.boosting = false;
          }
        } else if( GameState.bonusOffset > 0 && !GameState.current.boostLocked )
        {
          --GameState.bonusOffset;
        }
        screenY += GameState.bonusOffset;
      }
      visibleActors[ visibleCount++ ] = this;
      return;
    }
    --this.ageTicks;
    // velocity moves by acceleration toward targetSpeed; with acceleration above 1 it can pass the
    // target, e.g. velocity 10, target 11 and acceleration 3 give 13, and the next frame steps
    // back.
    int odds = this.targetSpeed - this.velocity;
    if ( odds > 0 ) {
        this.velocity += acceleration;
    } else {
    	if ( odds < 0 ) {
            this.velocity -= acceleration;
    	}
    }
    // while movement is frozen only visible actors move
    if( !GameState.freezeMovement || super.visible )
    {
    // visible still holds last frame's result at this point.
    fixedPosX += this.velocity;
    posX = (fixedPosX >> 4); // scaling deltas
    }
    // beyond the end of the world nothing more is updated
    if ( this.posX > GameState.current.worldWidth ) {
      // Past worldWidth the actor keeps last frame's visible flag and screen position.
      return;
    }
    if (this.hitPoints != 0) {
		int far = thePlayer.posX - this.posX;
		odds = Math.abs(far);
		// Within range the actor takes damageTable[0] plus jitter; outside it, damageTable[2] when
		// it is ahead of the player (far < 0) and damageTable[1] when it is behind. A table of 60,
		// 50, 55 gives 60 plus jitter, 55 and 50.
		if (odds < this.range) {
		  this.targetSpeed = ( damageTable[ 0 ] + this.jitter );
		} else {
		  if (far < 0) {
			this.targetSpeed = damageTable[ 2 ];
		  } else {
			this.targetSpeed = damageTable[ 1 ];
		  }
		}
		if( GameState.aggroMode != 0 && this == GameState.target )
		{
	      // targetSpeed is recomputed from the table every frame first, so the tenth taken off
	      // here (55 becomes 50) does not compound.
	      this.targetSpeed -= this.targetSpeed / 10;
		} else if( this.type == 2 && this == GameState.target
		  && GameState.tickCount > nextAttackTick )
		{
		  // The low four bits of mix delay the next draw by 12 to 27 ticks; the next four bits
		  // give a jitter of -7 to 8.
		  int mix = random.nextInt();
		  nextAttackTick = GameState.tickCount + 12 + (mix&0x0f);
		  jitter = (short)( -7 + ( (mix&0xf0)>>4 ) );
		}
	}
	// kind 10 keeps pace with the target in aggro mode 1
    if( kind == 10 
      && GameState.aggroMode == 1
    ) 
    {
      // Paces a target, or the player when there is none, using gap1 (its posX minus ours) and its
      // speed boost (10 if zero). With boost 50: a gap below -50 gives 45 to 50, -50 to -26 gives
      // 40 and copies the target's posY, -25 to -1 leaves targetSpeed alone, and 0 or more gives
      // 80 with acceleration 3.
      final int gap1;
      int boost;
      if( GameState.target != null )
      {
        gap1 = GameState.target.posX - this.posX;
        boost = GameState.target.targetSpeed;
      } else {
        gap1 = thePlayer.posX - this.posX;
        boost = GameState.current.defaultSpeed;
      }
      if( boost == 0 ) {
        boost = 10;
      }
      // Reset each frame, so an acceleration of 3 lasts only while the actor trails.
      acceleration = 1;
      if( gap1 < -50 ) {
        this.targetSpeed = boost - Math.abs( random.nextInt() % (boost/8) );
      } else if( gap1 < -25 ) {
        this.targetSpeed = boost - ( (boost / 10) << 1 );
        if( GameState.target != null ) this.targetLateral = GameState.target.posY;
      } else if( gap1 >= 0 ) {
        acceleration = 3;
        this.targetSpeed = boost + (boost / 10) * 6;
      }
    }    
    // actor within the visible part of the track
    if(  this.posX >= GameState.current.scrollStart
      && this.posX <= (GameState.current.scrollStart + (GameState.viewWidth >> 1))
    ) {
      // The visible window spans half the view width past scrollStart; actors beyond it fall to
      // the else branch.
      super.visible = true;
      visibleActors[ visibleCount++ ] = this;
	  // slopes
	  int ahead = this.posX - GameState.current.scrollStart;
	  if( ahead < 0 ) ahead += GameState.current.worldWidth;
	  // Row index for this distance ahead; the placement, interpolation and animation frame below
	  // all read it.
	  final byte here = GameState.rowAt[ ahead ];
	  int trail = this.targetLateral - this.posY;
	  // Slopes are scanned only when the actor is not already turning, over six rows starting from
	  // its own. Each tileMask packs two slot numbers plus one, in bits 0-14 and 16-30, so 0 means
	  // empty; e.g. a mask holding 3 low and 5 high yields slots 2 and 4.
	  if ( ahead < GameState.tileCount - 6 && trail == 0) {
	    for (int row = here; row < here + 6; row++) {
		  int mask = GameState.current.tileMask[row];
		  for (int i = 0; i < 17; i += 16) {
			int slot = (mask >> i & 32767) - 1;
			if (slot >= 0) {
			  // Tile type 3 marks a slope: a positive slope sends an actor with positive posY
			  // laneLimit lower, and a negative one sends an actor with negative posY laneLimit
			  // higher. The leader is exempt while movement is frozen.
			  if (GameState.current.tileType[GameState.current.tileIndex[slot]] == 3) {
				  if (!GameState.freezeMovement || this != GameState.leader) {
				    short slope = GameState.current.tileSlope[slot];
				    if (slope > 0 && this.posY > 0) {
					  this.targetLateral = this.posY - GameState.laneLimit;
				    } else if (slope < 0 && this.posY < 0) {
					  this.targetLateral = this.posY + GameState.laneLimit;
					  // setting target causes actor to follow slope automatically
				    }	
				  }				
				
				// Meeting the player on a slope within 8 posX units cancels turning and costs 10
				// velocity, unless hitPoints is 500 or more.
				if(  ( (thePlayer.posX - 8) < this.posX ) && this.posX < (thePlayer.posX + 8)
				
				   && thePlayer.collidesWith( this )
	            ) {
                  // the draw only advances the random sequence
                  random.nextInt();
	              if( this.hitPoints < 500 ) {
		            this.targetLateral = posY;            // block any turning
                    this.velocity -= 10;
	              }
	            }
				// Leaves only the loop over the two halves, so later rows are still scanned.
				break;
			  } // EO slope actor
			} // EO valid slot
		  } // EO 0 OR 16 bits
		} // EO sequence of track
	  } // EO masks for track
    // Taken after the slope step, so a new slope target already moves the actor this frame.
    int banks = this.targetLateral - this.posY;
    // Only actors with positive hitPoints bounce. Of two overlapping actors, if this one is not
    // turning it pushes the other; if it is turning, it is pushed instead. The force is 3 plus a
    // sixteenth of the pusher's velocity, so velocity 48 gives 6.
    if( this.hitPoints > 0 )
      {
          Actor[] p = GameState.actors;
          for( int iA = 0; iA < p.length; ++iA )
          {
            final Actor other = p[iA];
            if( other != this )
	    {
              if(   ( (other.posX - 8) < this.posX ) && this.posX < (other.posX + 8)
                 && this.collidesWith( other )
	      ) {
		  if( banks == 0 ) {
		      other.knockback( this.posY - other.posY, this.posX - other.posX, 3 + (this.velocity >> 4) );
                  } else {
		      this.knockback( other.posY - this.posY, other.posX - this.posX, 3 + (other.velocity >> 4) );
		  }	
              }
            } // EO not myself
          } // EO for other actors
      } // EO try bounce

    // Inside laneLimit, less a 15-unit margin on each side.
    if( this.posY <= GameState.laneLimit - 15 && this.posY >= -GameState.laneLimit + 15 )
    {
      // banks is reassigned only when the first two tests pass; a new targetLateral set below
      // leaves it at 0, so the turn starts next frame.
      if( this.hitPoints > 0 && this.type == 2
        && (banks = this.targetLateral - this.posY) == 0 )
      {
        --this.attackTimer;
        if( this.attackTimer <= 0 )
        {
          int roll = Math.abs( random.nextInt() % 100 );
          // For example, defense 5, roll 40 and hitPoints 60 give 20 + 10 + 20 = 50 frames; the
          // new targetLateral lands 0 to 3 past the player's posY.
          this.attackTimer = (defense << 2) + (roll >> 2) + ((100 - this.hitPoints) >> 1);
          this.targetLateral = thePlayer.posY + roll % 4;
        }
      }
    } else {
      // outside the lanes: slow down and steer back in
      this.velocity -= 10;
      // banks was computed before this branch, so the actor steers toward the new target from the
      // next frame.
      if( this.posY < 0 ) {
        this.targetLateral = -GameState.laneLimit + 30;
      } else {
        this.targetLateral = GameState.laneLimit - 30;
      }
    }
    // posY moves 10 per frame and snaps once within 10, so a gap of 25 takes 10, 10, then 5.
    if( banks > 0 ) {
      if( banks > 10 ) this.posY += 10;
      else this.posY = this.targetLateral;
    } else if( banks < 0 ) {
      if( banks < -10 ) this.posY -= 10;
      else this.posY = this.targetLateral;
    }
    // screenX is the row's road x plus an offset for posY; screenY is the row's ground y.
    this.screenX = GameState.current.roadX[here]
      + GameState.current.offsetAt( this.posY, here );
    if( here > 12 ) {
      // interpolate the road x between neighbouring rows
      int rise = GameState.current.roadX[here - 1] - GameState.current.roadX[here];
      int span = GameState.rowStart[here] - GameState.rowStart[here - 1];
      // Adds a linear share of the x step between row here-1 and row here, by how far the
      // distance ahead has passed rowStart[here-1]; e.g. rise 12, span 8, ahead 2 past the start
      // gives 12 - 2*12/8 = 9.
      int shift = rise - (ahead - GameState.rowStart[here - 1]) * rise / span;
      this.screenX += shift;
    }
    this.screenY = GameState.current.groundY[here];
    // The animation frame grows with row depth, e.g. row 20, speed 10 and rowCount 40 give 199/40
    // = 4.
    int frame = (here * speed - 1) / GameState.rowCount;
    if( this.type == 4 ) {
      // Type 4 picks one of three frames of the shared bossSprite, e.g. row 20 of 40 gives 1.
      int bossFrame = here * 3 / GameState.rowCount;
      if( bossFrame > 2 ) {
        bossFrame = 2;
      }
      if( GameState.bossSprite.animIndex != bossFrame ) {
        GameState.bossSprite.visible = true;
        GameState.bossSprite.play( bossFrame, false );
      }
    } else if( animIndex != frame ) {
      // Restarting only when the frame changes keeps the current animation running.
      setSequence( frame, 0 );
      play( frame, false );
    }

    } else {
      // Actors 1 to 13 units behind scrollStart stay visible at row 0, and their screenY grows by
      // slopeScale for each unit behind; actors further behind or beyond the window are hidden.
      int ahead = this.posX - GameState.current.scrollStart;
      if( ahead < 0 && ahead > -14 ) {
        super.visible = true;
        this.screenX = GameState.current.roadX[0]
          + GameState.current.offsetAt( this.posY, ahead );
        this.screenY = GameState.current.groundY[0]
          - (ahead * GameState.current.slopeScale);

        visibleActors[ visibleCount++ ] = this;
        // The leader still steps toward targetLateral here, since the steering code above is not
        // reached for these actors.
        if( this == GameState.leader ) {
          // step lateral position toward the target
          int clay = this.targetLateral - this.posY;
          if( clay > 0 ) {
            if( clay > 10 ) this.posY += 10;
            else this.posY = this.targetLateral;
          } else if( clay < 0 ) {
            if( clay < -10 ) this.posY -= 10;
            else this.posY = this.targetLateral;
          }				
        }
      } else {
        super.visible = false; 
      }
    } 
  }

  /**
   * The player is updated first, so it takes slot 0 before sorting.
   */
  public static final void updateAll( final Actor[] states ) {
    final int length = states.length;
    visibleCount = 0;
    GameState.player.updateFrame();

    // update all actors, collecting visible into array
    for( int index = 0; index < length; ++index ) {
      states[index].updateFrame();
    } // EO for actors

    // bubble sort, largest posX first
    boolean swapped = true;
    // Alternates forward and backward bubble passes. swapped is cleared on each pass, so only the
    // backward pass decides the exit; a pass with no swaps means no adjacent pair is out of order,
    // so the list is sorted. Equal posX values never swap, and fewer than two entries exit at
    // once. Actors further along are drawn first, so actors with a lower posX paint over them.
    while( swapped ) {
      for(int pass = 0; pass < 2; ++pass) {
		swapped = false;
		if( pass == 0 ) {
		  for( int i = 0; i < visibleCount-1; ++i ) {
		    final Actor first = visibleActors[i];
		    final Actor second = visibleActors[i+1];
		    if( first.posX < second.posX ) {
	          swapped = true;
              visibleActors[i] = second;
		      visibleActors[i+1] = first;
	        }
          }
        } else {
		  for( int i = visibleCount-2; i >= 0; --i ) {
		    final Actor first = visibleActors[i];
		    final Actor second = visibleActors[i+1];
		    if( first.posX < second.posX ) {
	          swapped = true;
              visibleActors[i] = second;
		      visibleActors[i+1] = first;
	        }
          }
        }
      } // EO pass thru bubble sort
    } // EO swap phase

  } // EO updateAll

  // buddies and enemies
  public static final void drawAll( final Actor states[], final int view,
    final int world )
  {
    // Draws visibleActors in the order updateAll left them, adding view to x and world to y.
    final GameState game = GameState.current;

    for( int iVisible = 0; iVisible < visibleCount; ++iVisible ) {
      final Actor sprite = visibleActors[iVisible];

      if( sprite == GameState.player )
      {
        if( GameState.showBar && !GameState.hudVisible ) {
          // A 145 by 26 pixel bar, centered horizontally in the viewport and drawn before the
          // player sprite so the sprite paints over it.
          GMIDlet.graphics.drawRGB( GameState.barPixels, 0,
            145, GameState.barX + GameState.barShift + ((GameState.viewportW - 145) >> 1),
            GameState.barX + GameState.viewportH - 45,
            145,
            26, true );
        }
      }

      if( sprite.type == 4 ) // type 4 draws the shared boss sprite
      {
        // bossSprite is placed from this actor's screen position and advanced once for each type 4
        // actor drawn.
        GameState.bossSprite.draw( view + sprite.screenX, world + sprite.screenY );
        GameState.bossSprite.updateFrame();
      }
      else
      {
        sprite.draw( view, world );
      }

      if( sprite == GameState.player )
      {
        // pending hit sprite beside the player
        if( pendingHitDir != 0 )
        {
          // Shown for one frame per setting: drawn pendingHitDir pixels to the player's left
          // facing 3 when the value is positive, or to the right facing 1 when it is negative. It
          // is then cleared and hidden again, since hitSprite is shared with the target hint.
          if( GameState.hitSprite.animIndex != 0 ) GameState.hitSprite.play( 0, false );
          GameState.hitSprite.visible = true;
          GameState.hitSprite.updateFrame();
          GameState.hitSprite.facing = pendingHitDir < 0
            ? 1 : 3;
          GameState.hitSprite.draw( view + sprite.screenX - pendingHitDir,
            world + sprite.screenY - 12 );
          pendingHitDir = 0;
          GameState.hitSprite.visible = false;
        }
        --hitFlashTicks;

        if( game.hitCounter != null && game.hitCounter.visible
        ) {
          // hitCounter is drawn twice, mirrored on either side of the player at hitOffset, and
          // advanced once afterwards so both halves show the same frame.
          game.hitCounter.facing = 3;
          game.hitCounter.draw( view + sprite.screenX - GameState.hitOffset,
            world + sprite.screenY );
          game.hitCounter.facing = 1;
          game.hitCounter.draw( view + sprite.screenX + GameState.hitOffset,
            world + sprite.screenY );
          game.hitCounter.updateFrame();
        }
        if( game.scoreCounter != null && game.scoreCounter.visible ) {
          // scoreCounter sits at the canvas center whatever the player's position.
          game.scoreCounter.draw( GameCanvas.centerX, GameCanvas.centerY );
          game.scoreCounter.updateFrame();
        }

        // setEffect starts a 10-frame count and each player draw counts one down. The value
        // therefore shows for 9 frames, rising 4 pixels each, from 4 to 36 above its base, and is
        // cleared at 0 without being drawn.
        if( effectTimer > 0 )
        {
          if( --effectFrames == 0 )
          {
            effectTimer = 0;
          }
          else
          {
            GMIDlet.drawNumber( 11, effectTimer, 4, view + sprite.screenX + (GameState.hitAnimTick << 1),
              sprite.screenY + world + sprite.spriteHeight() - ( (10 - effectFrames) << 2 ), 0, true );
          }
        }
      } // EO modify player sprite

      // attachment follows the actor
      if( sprite.attachment != null )
      {
        // The attachment is pinned at the actor's screenX and at its screenY plus sprite height,
        // then updated and drawn right after the actor.
        Entity thing = sprite.attachment;
        final int h = sprite.spriteHeight();
        thing.screenX = sprite.screenX;
        thing.screenY = sprite.screenY + h;
        thing.updateFrame();
        thing.draw( view, world );
      }

      // blink target actor for 1 of 2 phases
      if( sprite == GameState.target )
      {
        // blink is true on even ticks.
        final boolean blink = (GameState.tickCount & 0x1) == 0;
        final int h = sprite.spriteHeight();

        // draw health band
        GMIDlet.graphics.setColor( 0x404040 );
        // A 21 by 6 dark band behind a bar of up to about 20 pixels.
        GMIDlet.graphics.fillRect( view + sprite.screenX - 11,
          sprite.screenY + world + h - 11, 21, 6 );
        if( sprite.type == 2 )
        {
          GMIDlet.graphics.setColor( (blink ? 0xffffff : 0xff0000) );
        }
        else
        {
          GMIDlet.graphics.setColor( 0xffffff );
        }
        // Fills (1280/maxHealth)*health/64 pixels, so full health gives about 20; maxHealth 30
        // gives 1260>>6 = 19 at full health and 9 at half.
        final int barWidth = ( 1280 / sprite.maxHealth ) * sprite.health >> 6;
        GMIDlet.graphics.fillRect( view + sprite.screenX - 10,
          sprite.screenY + world + h - 10, barWidth, 4 );

        // Below a sixth of maxHealth, targets other than type 2 get corner brackets of a box 120
        // by 72, less 8 and 5 per health point. The box is centered on screenX with its bottom
        // fixed at screenY + h, so health 3 gives 96 by 57. On blink frames the brackets turn red;
        // otherwise they keep the white set above.
        if( sprite.health < (sprite.maxHealth/6) && sprite.type != 2 )
        {
          // corner brackets close in as health drops
          int insetX = sprite.health * 8;
          int insetY = sprite.health * 5;
          int Ax = view + sprite.screenX - ((120-insetX) >> 1);
          int Ay = sprite.screenY + world + h - 72 + insetY;
          int Dx = Ax + 120 - insetX;
          int Dy = Ay + 72 - insetY;
          if( blink ) GMIDlet.graphics.setColor( 0xff0000 );
          GMIDlet.graphics.drawLine( Ax,Ay, Ax + 8,Ay );
          GMIDlet.graphics.drawLine( Ax,Ay, Ax,Ay + 6 );

          GMIDlet.graphics.drawLine( Dx - 8,Ay, Dx,Ay );
          GMIDlet.graphics.drawLine( Dx,Ay, Dx,Ay + 6 );

          GMIDlet.graphics.drawLine( Dx - 8,Dy, Dx,Dy );
          GMIDlet.graphics.drawLine( Dx,Dy - 6, Dx,Dy );

          GMIDlet.graphics.drawLine( Ax,Dy, Ax + 8,Dy );
          GMIDlet.graphics.drawLine( Ax,Dy - 6, Ax,Dy );

        }
        
        if( game.hintTimer > 0 )
        {
          // While hintTimer is positive, frame 1 of the shared hitSprite shows above the target,
          // and hintTimer counts up each frame.
          if( GameState.hitSprite.animIndex != 1 ) GameState.hitSprite.play( 1, false );
          GameState.hitSprite.visible = true;
          GameState.hitSprite.updateFrame();
          GameState.hitSprite.draw( view + sprite.screenX,
            world + sprite.screenY - 12 );
          GameState.hitSprite.visible = false;
          ++game.hintTimer;
        }

        // far is the target's lead over the player; a negative lead also passes the range test
        // below.
        int far = sprite.posX - GameState.player.posX;
      // kinds 1 and 3 may push the player back
      if( ( sprite.kind == 1 || sprite.kind == 3 )
        && sprite.type == 2 
        && far < (GameState.chaseRange/5)*4
        && !GameState.guardSprite.visible
      ) {
        // A roll above 60 out of 0..99 fires on 39 of 100 draws: the player's screenX jitters by
        // -4 to 4, verticalSpeed drops by 160 and velocity becomes a sixteenth of it. A negative
        // result zeroes both, e.g. verticalSpeed 100 becomes -60 and then 0.
        final int roll = Math.abs( random.nextInt() % 100 );
        if( roll > 60 ) {
          GameState.player.screenX += random.nextInt() % 5;
          GameState.player.verticalSpeed -= 160;
          GameState.player.velocity = GameState.player.verticalSpeed >> 4;
          if( GameState.player.velocity < 0 ) {
            GameState.player.verticalSpeed = 0;
            GameState.player.velocity = 0;
          }
        }
      }
      }

    } // EO visible loop

  } // EO drawAll

  /**
   * The parameter hides the static speed. top wraps as a byte, and the other two entries are top
   * less a sixth and top less a twelfth, so 50 plus a baseValue of 10 gives 60, 50, 55. An
   * existing table is refilled in place.
   */
  public final void initAttackTable(final byte speed)
  {
    byte top = (byte) (speed + this.baseValue);
    if ( this.damageTable == null ) {
      this.damageTable = new byte[3];
    }
    this.damageTable[0] = top;
    this.damageTable[1] = (byte) (top - top / 6);
    this.damageTable[2] = (byte) (top - top / 12);
  }

  /**
   * direction is stored as the value that drawAll prints, and the 10-frame countdown starts here.
   */
  public static final void setEffect( final int direction ) {
    effectFrames = 10;
    effectTimer = direction;
  }

} // EO class Actor
