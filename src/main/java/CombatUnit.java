/*
 * Simulates and draws one fighter in a side-scrolling battle. Kinds 0 to 2 carry levels, equipment
 * and skill tables and face toward higher x; kinds 3 and up face toward lower x and run per-kind
 * AI routines. Each tick, update advances animation, picks attacks or skills, moves the unit and
 * resolves incoming hits, knockback, gravity and stun through updateAi; draw then paints the
 * shadow, sprite, attached Enemy effects and damage popups. A hit is an overlap of this unit's box
 * 2 with an enemy's box 1 or with its fired effect's box 1. Stats are built by initBaseStats,
 * addExperience and applyItemBonus, and drawHpBar and drawMpBar clamp and regenerate hp and mp.
 * Shared GameCanvas statics carry screen shake, flashes, lightLevel and overlay state between
 * units.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CombatUnit extends Sprite {
    /**
     * Created only for kinds 0 to 2: slots has four entries for kinds 0 and 1 and two for kind 2,
     * and items has six. applyItemBonus reads stats from whichever of these arrays it is given, by
     * slot index.
     */
    public Equipment[] slots;
    public Equipment[] items;
    /**
     * Three skill slots for weaponType 3, each holding an actionIndex (an index into costTable and
     * frameTable) or -1 when empty. Kind 0 starts with 0, 1 and 2 filled; kinds 1 and 2 start with
     * all three empty, so weaponType 3 casts nothing for them until a slot is filled.
     */
    public byte[] slotTypes;
    /**
     * Chooses the attack plan in updateAttackChoice for kinds 1 and 2, cases 0 to 3; any other
     * value runs no branch there. In moveAlongLane, a kind 1 or 2 unit with weaponType 1 backs
     * away in state 2 once its right edge passes allies[0].x.
     */
    public byte weaponType;
    /**
     * Base stats from which updateDerivedStats, initBaseStats and addExperience rebuild attack,
     * defence and criticalChance. The formula differs by kind: kind 2 builds attack from reach
     * plus baseWidth / 10, the others from baseWidth plus a share of growth. applyItemBonus adds
     * item stats 2 to 5 to these four fields before the rebuild.
     */
    public int baseWidth;
    public int baseHeight;
    public int reach;
    public int growth;
    public int cooldown;
    /**
     * getDamageRange and calcDamage use attack and defence. criticalChance is in percent.
     */
    public int attack;
    public int defence;
    /**
     * Regained as hp and mp by drawHpBar and drawMpBar.
     */
    public int hpRegen;
    public int mpRegen;
    public int criticalChance;
    /**
     * Timed bonuses that tickBuffs adds to attack and defence for 120 ticks.
     */
    public int attackBuff;
    public int defenceBuff;
    /**
     * Ticks since the matching buff was applied: tickBuffs adds the buff when this reaches 1 and
     * removes it once it passes 120, so the byte stays below its limit of 127.
     */
    public byte attackBuffTimer;
    public byte defenceBuffTimer;
    /**
     * hp and mp are clamped into 0 to their maxima only by drawHpBar and drawMpBar, so heals and
     * mp transfers can leave them above the maximum until the next bar draw. hp at or below 0
     * counts as defeated in isDefeated and in update.
     */
    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    /**
     * Total experience earned, not the amount within the current level; addExperience compares it
     * with experienceForLevel(level) and drawScore subtracts the previous threshold to show
     * progress.
     */
    public int experience;
    public int level;
    /**
     * Selects the behaviour: 0 is moved through its state by updateByState; 1 to 7 pick attacks
     * and walk the lane through updateAttackChoice and moveAlongLane, with 1 and 2 also casting
     * skills; 8, 9, 10 and 11 run updateRetreat, updateBossBehavior, updateGuardAi and
     * updateIdleAi. Every range, sort and movement helper flips direction between kinds 0 to 2 and
     * the rest.
     */
    public byte kind;
    /**
     * Animation and logic state at once: draw passes it to setAnimation, and most transitions wait
     * for isAtEnd on it. States 0, 1 and 2 count as free, meaning a new attack or cast may start
     * from them, and 3 is the hit reaction that updateAi sets.
     */
    public byte state;
    /**
     * moveStep + moveOffset is the pixel step per tick. updateByState sets moveOffset to 0 when
     * walking forward, 6 when walking back, and to 40 - moveStep or 30 - moveStep in dash states
     * 22 and 35, so the sum sent to map.moveByDirection matches the dash.
     */
    public byte moveStep;
    /**
     * Number of ticks attackTimer counts before an attack may start; most AI routines compare the
     * timer for exact equality, so the attack fires on the tick the count reaches this value.
     */
    public byte attackInterval;
    public byte moveOffset;
    /**
     * 0 or 1. Kind 10 guards use it to pick their partner in allies (allies[1] for side 0,
     * allies[0] for side 1) and their drift bounds; isHitBySkill compares it with a kind 1
     * attacker's targetIndex.
     */
    public byte side;
    /**
     * update passes attackRange to moveAlongLane as the range that starts walking, and detectRange
     * both as the attack reach in updateAttackChoice and as the range that stops walking, so a
     * unit walks only while a target is within attackRange but outside detectRange.
     */
    public int attackRange;
    public int detectRange;
    public int baseY;
    /**
     * The effect this unit fires: drawn at targetX, targetY and advanced by update only while
     * attacking. Its frame selects the skill animation and its isFinished result drives every
     * skill state machine below, so kinds that cast need it non-null. draw adopts weaponEffect
     * here when it is still null.
     */
    public Enemy effect;
    public boolean dead;
    /**
     * Raised by one for each paid skill and capped at 10 at the end of updateAttackChoice. At 10,
     * with GameCanvas.lightLevel at 0, kinds 1 and 2 spend every stack on action 7 or 9 and raise
     * lightLevel, which also makes the party skip hit handling in update while it stays nonzero.
     */
    public byte rageStacks;
    public byte[][] frameTable;
    public byte[] costTable;
    /**
     * hasEffect shows the hitEffect over this unit and hasEffect2 the impactEffect; update clears
     * each flag once that effect reports finished.
     */
    public boolean hasEffect;
    public boolean hasEffect2;
    /**
     * Where hitEffect is drawn. draw copies x and y here unless effectKind is 3, the marker set by
     * a kind 4 attacker, which keeps the effect at the position that attacker wrote.
     */
    public int effectX;
    public int effectY;
    public byte effectKind;
    /**
     * When set, draw clips to the rectangle from the screen's top-left corner, full screen width,
     * down to baseY + 64. The kind 8 grab sets it on the grabbed unit.
     */
    public boolean clipEnabled;
    /**
     * World position of this unit's fired effect while attacking; each skill routine moves it per
     * tick, and the effect's draw call receives the map so scrolling is applied there.
     */
    public int targetX;
    public int targetY;
    /**
     * Extra vertical offset added to the sprite when drawn; the kind 8 grab raises it by 20 per
     * frame for a few frames and then sets it back to 0.
     */
    public int shakeOffset;
    /**
     * While set, update skips animation, AI, combo commands and buffs but still advances hitEffect
     * and impactEffect. Set by the kind 8 grab and by kind 2's action 5, and cleared again by
     * those same routines.
     */
    public boolean frozen;
    /**
     * True while the fired effect is in flight: draw and update show and advance the effect,
     * enemies can be hit by it through findEffectHitIndex, and most AI routines will not start
     * another attack until it clears.
     */
    public boolean attacking;
    /**
     * Combo chain: queueCommand fills the five slots in order with states 6, 7, 9, 33 and 14, and
     * updateCommands plays them from commandIndex; a 0 entry ends the chain. While slot 0 is set,
     * updateSequence holds any cast.
     */
    public byte[] commandQueue = new byte[5];
    public byte commandIndex;
    /**
     * State chain that kind 8 plays through updateSequence when updateRetreatAttack sets casting.
     */
    public byte[] idleSequence = {4, 5, 6};
    /**
     * casting plays frameTable[actionIndex] (idleSequence for kind 8) one state at a time through
     * updateSequence, and castFrame is the position reached in that row.
     */
    public boolean casting;
    public byte castFrame;
    public byte actionIndex;
    public boolean jumping;
    public byte attackTimer;
    /**
     * Kind 1 stores here the enemies index it attacks, taken from sortByPosition each tick; kind 4
     * stores a sorted index too. isHitBySkill compares it with the victim's side for kind 1 and
     * with the victim's kind for kind 4.
     */
    public byte targetIndex;
    public byte hitCount;
    /**
     * Step counter shared by several skills: which enemy a multi-hit skill is on, how long action
     * 5 holds its freeze, and the timeout of kind 1's action 5.
     */
    public byte phase;
    /**
     * Index into allies (0 to 2) for kind 2's support actions, written by its weaponType 1 and 3
     * plans; updateSkill treats 2 as this unit itself in the heals.
     */
    public byte skillTarget;
    /**
     * Hit counters for the AI kinds: most count ticks in which an enemy attack overlaps this unit
     * while engaged (kind 10 counts finished crouches in aggro instead), and each AI clears them
     * after the special attack they unlock. aggroLimit 20 is kind 8's threshold; kind 9 uses
     * aggroLimit - 10.
     */
    public byte waitTimer;
    public byte aggro;
    public byte aggroLimit = 20;
    public byte phaseTimer;
    public boolean enraged;
    /**
     * Marks a unit that targeting skips: kinds 1 and 2 take the second entry of sortByPosition
     * when the first is a leader. Kind 9 sets it on itself during its retreat cycle, which also
     * stops its waitTimer and aggro counting.
     */
    public boolean isLeader;
    public byte idleTimer;
    /**
     * Kind 10 phase: 0 drifts and waits, 1 holds state 1 until phaseTimer passes 10, 2 moves y
     * down 10 px per tick until more than 15 px below enemies[0].baseY and holds state 3 there
     * until phaseTimer passes 30, and 3 climbs 10 px per tick back to baseY.
     */
    public byte laneState;
    /**
     * Drift direction for side 0 (A) and side 1 (B): 1 steps 2 px toward lower x, 2 steps 2 px
     * toward higher x, anything else stays; side 0 is kept within 20 to 70 and side 1 within 130
     * to 180.
     */
    public byte laneDirA;
    public byte laneDirB;
    /**
     * Set when a kind 10 pair starts its joint descent and required for the falling strike in
     * laneState 2; cleared on both guards when that strike sequence ends.
     */
    public boolean hasLaneHop;
    /**
     * Remaining stun ticks, counted down by updateStun only while on the ground (or for kind 6); a
     * free state 0 is shown as 3 until it ends.
     */
    public byte stunTimer;
    /**
     * skillActive with skillId selects the scripted knockback motion that updateKnockback plays on
     * this unit; each script clears skillActive when done.
     */
    public boolean skillActive;
    /**
     * Screen shake request handled by updateShake: mode 0 shakes GameCanvas.shakeY, any other mode
     * shakeX.
     */
    public boolean shakeActive;
    public byte skillId;
    public byte shakeTimer;
    public byte shakeMode;
    public byte animTick;
    /**
     * jumpTimer counts airborne ticks against jumpLimit in applyGravity; updateAi resets both on
     * each hit, with jumpLimit 6 instead of 4 when the hitter is a casting kind 0, so a hit keeps
     * an airborne unit up longer.
     */
    public byte jumpTimer;
    public byte jumpLimit = 4;
    /**
     * Set after each damage event so reactToHit turns the attacker's current state into a
     * knockback once; reactToHit clears it when it picks a script and leaves it set for states it
     * does not handle.
     */
    public boolean pendingSkill;
    /**
     * 0 to 9 counter that makes a unit in contact with an attack move one pixel right and left on
     * alternate ticks.
     */
    public byte tick;
    /**
     * healing shows healAmount rising above the unit; drawHealPopup raises healOffset 2 px per
     * draw and clears healing once it passes 20.
     */
    public boolean healing;
    public byte healOffset;
    public int healAmount;
    /**
     * Ten damage popups: [i][0] is 0 for a free slot, 1 for a normal hit and 2 for a critical, and
     * [i][1] is how far it has risen. popupX[i] holds the damage value that slot draws.
     */
    public byte[][] popups = new byte[10][2];
    public int[] popupX = new int[10];
    public boolean engaged;
    /**
     * Critical roll from 1 to 100, compared with the attacker's criticalChance by canTrigger.
     */
    public byte damageRoll;
    public int damage;
    /**
     * Counts death ticks in updateDeath: up to 5 in state 7, then from 0 again while lying in
     * state 5.
     */
    public byte deathTimer;
    /**
     * Per-bar counters for regeneration; each bar advances its counter only while drawn without
     * numbers.
     */
    public byte hpBarTimer;
    public byte mpBarTimer;
    public Random random = new Random();
    /**
     * Running totals of stats 1 and 0 of the items applyItemBonus has equipped. They are kept
     * apart because every stat rebuild overwrites defence and criticalChance, and they are added
     * back after each rebuild.
     */
    public int itemDefence;
    public int itemCritical;
    /**
     * levelUpShown starts the rising level-up text in drawLevelUp, and levelUpTimer counts its 21
     * draws.
     */
    public boolean levelUpShown;
    public byte levelUpTimer;

    /**
     * x and y are the position in pixels; y is also kept as baseY, the ground line that landings
     * snap to.
     */
    public CombatUnit(String name, Image image, int x, int y, int level, byte kind, byte moveStep, byte attackInterval, int detectRange, int attackRange, Enemy effect, byte side) {
        super(name, image);
        this.visible = true;
        this.x = x;
        this.y = y;
        this.level = level;
        this.kind = kind;
        this.moveStep = moveStep;
        this.attackInterval = attackInterval;
        this.detectRange = detectRange;
        this.attackRange = attackRange;
        this.effect = effect;
        this.side = side;
        this.baseY = y;
        if (kind == 0) {
            // Each frameTable row is the chain of states played for one actionIndex, and costTable
            // gives the mp charged for that index.
            this.frameTable = new byte[][]{{35}, {20, 11, 16, 13, 12}, {22, 6, 8, 6, 7, 21, 14, 10}, {34, 34, 18, 19, 18, 19, 18, 19, 31}, {22, 21, 8, 9, 6, 7, 8, 14, 20, 12}};
            this.costTable = new byte[]{0, 1, 1};
            this.cooldown = 500;
        }

        if (kind == 1) {
            this.frameTable = new byte[][]{{7, 7, 7}, {8, 10, 11}, {12, 13, 14}, {8, 10, 11}, {8, 9, 9, 9, 9, 9, 11}, {12, 13, 14}, {8, 10, 11}, {7, 7, 7, 8, 9, 9, 9, 9, 9, 11, 12, 13, 14}};
            this.costTable = new byte[]{6, 8, 8, 12, 16, 14, 22};
        }

        if (kind == 2) {
            this.frameTable = new byte[][]{{10}, {7, 10}, {7, 10}, {8, 10}, {7, 8, 10}, {7, 8, 10}, {7, 9, 10}, {7, 9, 10}, {7, 9, 10}, {8, 9, 10}};
            this.costTable = new byte[]{10, 10, 12, 20, 18, 18, 20, 16, 32};
        }

        // Only kinds 0 to 2 get skill slots, equipment arrays and stats here. Other kinds keep hp
        // 0 until setStats fills it, and update and isDefeated treat hp 0 as defeated.
        if (kind < 3) {
            this.slotTypes = new byte[3];
            this.slotTypes[0] = -1;
            this.slotTypes[1] = -1;
            this.slotTypes[2] = -1;
            if (kind == 0) {
                this.slotTypes[0] = 0;
                this.slotTypes[1] = 1;
                this.slotTypes[2] = 2;
            }

            this.items = new Equipment[6];
            if (kind != 0 && kind != 1) {
                this.slots = new Equipment[2];
            } else {
                this.slots = new Equipment[4];
            }

            // A starting level above 1 replays every level-up from base stats through initLevels,
            // which calls initBaseStats itself; level 1 loads base stats directly.
            if (level > 1) {
                this.initLevels(level);
            } else {
                this.initBaseStats();
            }
        }

    }

    /**
     * Paints, in order, ground shadow, sprite, hit effect, weapon overlay, fired effect, impact
     * effect and damage popups, each shifted by the map scroll. Dead units draw only a running
     * heal popup. numberImages needs at least three images whenever healing is set, since the heal
     * popup uses the third.
     */
    public final void draw(Graphics graphics, TileMap map, Enemy hitEffect, Image[] numberImages, Enemy weaponEffect, Enemy impactEffect, Image image) {
        if (this.effect == null && weaponEffect != null) {
            this.effect = weaponEffect;
        }

        if (this.clipEnabled) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, this.baseY + 64);
        }

        if (!this.dead) {
            graphics.setColor(75, 77, 82);
            // A shadow ellipse fills box 0 when that box is wider than 5 px. Without it, kind 0
            // gets a shadow on its ground line that shifts right and narrows as it rises: 30 px up
            // moves it 5 px right and takes 10 px off its width.
            if (this.getBoxWidth(0) > 5) {
                graphics.fillArc(this.getBoxX(0) - map.scrollX, this.getBoxY(0) - map.scrollY, this.getBoxWidth(0), this.getBoxHeight(0), 0, 360);
            } else if (this.kind == 0) {
                graphics.fillArc(this.x - map.scrollX - 10 + (this.baseY - this.y) / 6, this.baseY - map.scrollY + this.getBoxHeight(2) - 6, this.getWidth() / 2 - (this.baseY - this.y) / 3, 8, 0, 360);
            }

            // The state chosen during update reaches the sprite only here, at draw time.
            this.setAnimation(this.state);
            this.paint(graphics, this.x - map.scrollX, this.y - map.scrollY + this.shakeOffset, image);
            if (this.hasEffect && hitEffect != null) {
                // effectKind 3 leaves the effect where the kind 4 attacker placed it and shows
                // frame 3; any other value makes it follow this unit.
                if (this.effectKind == 3) {
                    hitEffect.frame = this.effectKind;
                } else {
                    this.effectX = this.x;
                    this.effectY = this.y;
                }

                hitEffect.draw(graphics, map, this.effectX, this.effectY, true);
            }

            // For kind 0 the weapon overlay shows the frame matching the body's state, so the two
            // animations stay in step.
            if (weaponEffect != null && this.kind == 0) {
                weaponEffect.frame = this.state;
                weaponEffect.draw(graphics, map, this.x, this.y, true);
            }

            if (this.effect != null && this.attacking) {
                this.effect.draw(graphics, map, this.targetX, this.targetY, true);
            }

            // The impact flash appears during hit state 3, or at any time for kinds above 7; for
            // kinds 0 to 2 it is drawn 12 px toward lower x.
            if (impactEffect != null && this.hasEffect2 && (this.state == 3 || this.kind > 7)) {
                if (this.kind > 2) {
                    impactEffect.draw(graphics, map, this.x, this.y, true);
                } else {
                    impactEffect.draw(graphics, map, this.x - 12, this.y, true);
                }
            }

            if (numberImages != null) {
                this.drawPopups(graphics, numberImages, map);
            }
        }

        // Runs even for dead units, and reads numberImages[2], so that array must be non-null
        // here.
        if (this.healing) {
            this.drawHealPopup(graphics, numberImages[2], map);
        }

    }

    /**
     * One simulation tick. While not frozen it advances animation and the fired effect, runs the
     * kind's AI, plays queued combo steps and ticks buffs. It then advances hit and impact
     * effects, resolves incoming hits through updateAi unless defeated, and finally runs the death
     * sequence or the simple skill driver. enemies are the units this one attacks and allies the
     * ones it heals and coordinates with.
     */
    public final void update(CombatUnit[] enemies, CombatUnit[] allies, Enemy hitEffect, Enemy weaponEffect, Enemy impactEffect, TileMap map) {
        // Dead units skip everything up to the death step, except kind 9, which keeps updating.
        if (!this.dead || this.kind == 9) {
            if (!this.frozen) {
                if (weaponEffect != null) {
                    weaponEffect.update();
                }

                this.nextFrame();
                if (this.effect != null && this.attacking) {
                    this.effect.update();
                }

                // Kind 0 has no AI: its state is set through queueCommand, setActionState or
                // directly, and updateByState turns it into movement.
                if (this.kind != 0) {
                    if (this.kind < 8) {
                        this.updateAttackChoice(enemies, this.detectRange, this.attackInterval, map, allies);
                        this.moveAlongLane(enemies, this.attackRange, allies, this.detectRange, map);
                    }

                    if (this.kind == 1 && enemies != null && map != null) {
                        this.updateSkillLane(enemies, map);
                    }

                    if (this.kind == 2 && enemies != null && map != null) {
                        this.updateSkill(enemies, allies, map);
                    }

                    // Kinds 8 to 11 mark themselves dead as soon as hp reaches 0; kind 10 is also
                    // moved to x 300.
                    if (this.kind == 8) {
                        if (this.hp > 0) {
                            this.updateRetreat(enemies, this.detectRange, map);
                        } else {
                            this.dead = true;
                        }
                    }

                    if (this.kind == 9) {
                        if (this.hp > 0) {
                            this.updateBossBehavior(enemies, map, allies);
                        } else {
                            this.dead = true;
                        }
                    }

                    if (this.kind == 10) {
                        if (this.hp > 0) {
                            this.updateGuardAi(enemies, allies);
                        } else {
                            this.dead = true;
                            this.x = 300;
                        }
                    }

                    if (this.kind == 11) {
                        if (this.hp > 0) {
                            this.updateIdleAi(enemies, map);
                        } else {
                            this.dead = true;
                        }
                    }
                } else {
                    this.updateByState(enemies, map);
                }

                // Runs every tick after the AI, so a queued combo step overrides whatever state
                // the AI set this tick.
                this.updateCommands();
                if (this.kind < 3) {
                    this.tickBuffs();
                }
            }

            // These two flags clear here even while frozen, since the effects keep advancing.
            if (hitEffect != null && this.hasEffect) {
                hitEffect.update();
                if (hitEffect.isFinished()) {
                    this.hasEffect = false;
                }
            }

            if (impactEffect != null && this.hasEffect2) {
                impactEffect.update();
                if (impactEffect.isFinished()) {
                    this.hasEffect2 = false;
                }
            }

            // Party units stop here while frozen or while a full-screen skill has
            // GameCanvas.lightLevel raised, so they take no hits then, unless enemies[0] is kind
            // 8. enemies[0] must exist for this check.
            if (this.kind < 3 && this.frozen && enemies[0].kind != 8 || this.kind < 3 && GameCanvas.lightLevel != 0 && enemies[0].kind != 8) {
                return;
            }

            // Hit handling, knockback, stun and shake all run inside updateAi, so a defeated unit
            // no longer reacts to attacks.
            if (!this.isDefeated()) {
                this.updateAi(enemies, hitEffect, allies, map);
            }
        }

        // updateDeath acts only once the unit is defeated. Kinds 8 and up other than 10 drive
        // their fired effect through updateSkillSimple instead; when frozen, that effect is
        // advanced here because the earlier update was skipped.
        if (this.kind < 8) {
            this.updateDeath(enemies);
        } else if (this.attacking && this.kind != 10) {
            if (this.frozen) {
                this.effect.update();
            }

            this.updateSkillSimple(enemies);
        }

        // A frozen kind 11 does not run updateIdleAi, so its falling projectiles (effect frames 3
        // and 4) keep dropping 8 px per tick here until they pass 30 px below enemies[0].baseY,
        // and a finished frame 2 still turns into 3.
        if (this.kind == 11 && this.frozen) {
            if (this.effect.frame == 4 && this.attacking) {
                this.targetY += 8;
                if (this.targetY > enemies[0].baseY + 30) {
                    this.attacking = false;
                }
            }

            if (this.effect.frame == 2 && this.attacking && this.effect.isFinished()) {
                this.effect.frame = 3;
            }

            if (this.effect.frame == 3 && this.attacking) {
                this.targetY += 8;
                if (this.targetY > enemies[0].baseY + 30) {
                    this.attacking = false;
                    this.state = 0;
                    this.waitTimer = 0;
                }
            }
        }

    }

    /**
     * True on the last frame of the current animation; most state changes and effect launches in
     * this class wait for it, and updateByState forces it by setting frameIndex.
     */
    public final boolean isAtEnd() {
        return this.frameIndex == this.getFrameCount() - 1;
    }

    /**
     * Appends the next combo step: one call queues state 6, the next 7, then 9, then 33, then 14
     * in the last slot; further calls only rewrite that last slot. Ignored while a cast plays.
     */
    public final void queueCommand() {
        if (!this.casting) {
            if (this.commandQueue[0] == 0) {
                this.commandQueue[0] = 6;
            } else if (this.commandQueue[0] != 0 && this.commandQueue[1] == 0) {
                this.commandQueue[1] = 7;
            } else if (this.commandQueue[1] != 0 && this.commandQueue[2] == 0) {
                this.commandQueue[2] = 9;
            } else if (this.commandQueue[2] != 0 && this.commandQueue[3] == 0) {
                this.commandQueue[3] = 33;
            } else if (this.commandQueue[3] != 0) {
                this.commandQueue[4] = 14;
            }

        }
    }

    /**
     * Plays the combo chain. Example: one press gives [6,0,0,0,0]; state 6 plays, at its last
     * frame commandIndex moves to 1, slot 1 is 0, so the queue is cleared and the unit returns to
     * state 0. A second press before that last frame lets state 7 follow.
     */
    private void updateCommands() {
        if (this.commandQueue[this.commandIndex] != 0) {
            // A hit (state 3) cancels the whole chain; the next line then reads the cleared slot
            // and sets state 0.
            if (this.state == 3) {
                for (byte index = 0; index < this.commandQueue.length; ++index) {
                    this.commandQueue[index] = 0;
                }

                this.state = 0;
                this.commandIndex = 0;
            }

            this.state = this.commandQueue[this.commandIndex];
            if (this.isAtEnd()) {
                // The fifth slot clears itself so the empty-slot check below ends the chain
                // instead of replaying state 14.
                if (this.commandIndex == this.commandQueue.length - 1) {
                    this.commandQueue[this.commandIndex] = 0;
                }

                if (this.commandIndex < this.commandQueue.length - 1) {
                    ++this.commandIndex;
                }

                if (this.commandQueue[this.commandIndex] == 0) {
                    for (byte index = 0; index < this.commandQueue.length; ++index) {
                        this.commandQueue[index] = 0;
                    }

                    this.state = 0;
                    this.commandIndex = 0;
                }
            }
        }

        // Kinds 0 to 2 play the cast chain of their current actionIndex and kind 8 plays
        // idleSequence; other kinds have no cast chain.
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
                this.updateSequence(this.frameTable[this.actionIndex]);
                break;
            case 8:
                this.updateSequence(this.idleSequence);
        }

    }

    /**
     * Steps a cast through sequence one state per finished animation. A hit in state 3 cancels the
     * cast, and a pending combo (commandQueue[0] set) holds it. From a free state it jumps to
     * sequence[castFrame]; after the last entry the unit returns to state 0, or to falling state
     * 17 for kind 0 when still airborne.
     */
    private void updateSequence(byte[] sequence) {
        if (this.casting && this.state == 3) {
            this.casting = false;
            this.castFrame = 0;
        }

        if (this.casting && this.commandQueue[0] == 0) {
            if (this.state == 0 || this.state == 1 || this.state == 2) {
                this.state = sequence[this.castFrame];
                return;
            }

            if (this.isAtEnd()) {
                if (this.castFrame < sequence.length - 1) {
                    ++this.castFrame;
                    this.state = sequence[this.castFrame];
                    return;
                }

                // Still above the ground when the chain ends: jumping makes applyGravity bring the
                // unit down 20 px per tick.
                if (this.y < this.baseY) {
                    this.jumping = true;
                }

                this.casting = false;
                this.castFrame = 0;
                if (this.kind == 0 && this.jumping) {
                    this.state = 17;
                    return;
                }

                this.state = 0;
            }
        }

    }

    /**
     * Per-tick attack decision for kinds 1 to 7. attackTimer counts up while a target is within
     * reach, and at exactly interval, from a free state, the kind picks a swing or a paid skill.
     * Skills set casting and actionIndex, pay costTable[actionIndex] in mp and add a rage stack;
     * the cast is then played by updateSequence and resolved by updateSkill or updateSkillLane.
     */
    private void updateAttackChoice(CombatUnit[] enemies, int range, int interval, TileMap map, CombatUnit[] allies) {
        // Kinds 4 and 7 switch to a 10 px reach when a target is within 15 px; later, reachRange
        // == range tells the far attack (state 8) from the close one (state 4). Example:
        // detectRange 80 and a target 12 px away give reach 10 and state 4.
        int reachRange = range;
        if ((this.kind == 4 || this.kind == 7) && this.findTargetInRange(enemies, 15) != -1) {
            reachRange = 10;
        }

        // Kind 1 retargets every tick: the first enemy in sortByPosition, or the second when the
        // first is a leader or out of hp. Needs at least two enemies.
        if (this.kind == 1) {
            if (enemies[this.sortByPosition(enemies)[0]].isLeader || enemies[this.sortByPosition(enemies)[0]].hp <= 0) {
                this.targetIndex = this.sortByPosition(enemies)[1];
            } else {
                this.targetIndex = this.sortByPosition(enemies)[0];
            }
        }

        // Kind 3's timer runs even with nothing in reach and rests at interval; other kinds count
        // only with a target in reach and no effect in flight.
        if (this.kind == 3) {
            if (this.attackTimer < interval) {
                ++this.attackTimer;
            } else {
                this.attackTimer = (byte) interval;
            }
        } else if (this.findTargetInRange(enemies, reachRange) != -1 && this.attackTimer < interval && !this.attacking) {
            ++this.attackTimer;
        }

        if (this.findTargetInRange(enemies, reachRange) != -1 && this.attackTimer == interval && (this.state == 0 || this.state == 1 || this.state == 2)) {
            // Kind 6 attacks by starting knockback script 6 on itself: a hop 30 px up while moving
            // toward higher x, a descent moving back, and a final 20 px step, played by
            // updateKnockback.
            if (this.kind == 6) {
                this.skillActive = true;
                this.skillId = 6;
            } else if (this.kind != 4 && this.kind != 7) {
                if (this.kind == 1) {
                    // The highest skill index kind 1 may roll is level / 4: level 12 allows skills
                    // 0 to 3.
                    byte maxSkill = 0;
                    if (this.level / 4 < 7) {
                        maxSkill = (byte) (this.level / 4);
                    }

                    switch (this.weaponType) {
                        case 0:
                            this.state = 6;
                            break;
                        case 1:
                            // With weaponType 1, every fifth attack rolls a skill once hitCount
                            // passes 4. Without enough mp the timer still resets and nothing is
                            // cast.
                            ++this.hitCount;
                            if (this.hitCount > 4 && !this.attacking) {
                                this.hitCount = 0;
                                // randomInRange is inclusive, so every index from 0 to maxSkill
                                // can come up.
                                this.actionIndex = (byte) this.randomInRange(0, maxSkill);
                                if (this.mp >= this.costTable[this.actionIndex]) {
                                    this.casting = true;
                                    this.mp -= this.costTable[this.actionIndex];
                                    ++this.rageStacks;
                                }

                                this.attackTimer = 0;
                            } else {
                                this.state = 6;
                            }

                            if (this.state == 0 || this.state == 1) {
                                this.state = 6;
                            }
                            break;
                        case 2:
                            // Full rage (10 stacks) with no screen effect running spends every
                            // stack on action 7 and raises GameCanvas.lightLevel to 2, which also
                            // makes the party skip hit handling in update while it stays nonzero.
                            if (this.rageStacks >= 10 && GameCanvas.lightLevel == 0) {
                                this.casting = true;
                                this.actionIndex = 7;
                                this.rageStacks = 0;
                                GameCanvas.lightLevel = 2;
                                GameCanvas.animTimer = 0;
                                this.attackTimer = 0;
                            } else {
                                this.actionIndex = (byte) this.randomInRange(0, maxSkill);
                                if (this.mp >= this.costTable[this.actionIndex] && !this.attacking) {
                                    this.casting = true;
                                    this.mp -= this.costTable[this.actionIndex];
                                    ++this.rageStacks;
                                    this.attackTimer = 0;
                                } else {
                                    this.state = 6;
                                }
                            }

                            if (this.state == 0 || this.state == 1) {
                                this.state = 6;
                            }
                            break;
                        case 3:
                            if (this.rageStacks >= 10 && GameCanvas.lightLevel == 0) {
                                this.casting = true;
                                this.actionIndex = 7;
                                this.rageStacks = 0;
                                GameCanvas.lightLevel = 2;
                                GameCanvas.animTimer = 0;
                                this.attackTimer = 0;
                            } else {
                                // Picks one of the three skill slots at random; an empty slot
                                // (-1), too little mp or an effect in flight makes it a plain
                                // swing instead.
                                byte slot = (byte) this.randomInRange(0, 2);
                                if (this.slotTypes[slot] == -1 || this.mp < this.costTable[this.slotTypes[slot]] || this.attacking) {
                                    this.state = 6;
                                    break;
                                }

                                this.actionIndex = this.slotTypes[slot];
                                this.casting = true;
                                this.mp -= this.costTable[this.actionIndex];
                                ++this.rageStacks;
                                this.attackTimer = 0;
                            }
                    }
                } else if (this.kind == 2) {
                    switch (this.weaponType) {
                        case 0:
                            // Kind 2 with weaponType 0 swings only when a target is within 30 px,
                            // whatever its detectRange.
                            if (this.findTargetInRange(enemies, 30) != -1) {
                                this.state = 6;
                            }
                            break;
                        case 1: {
                            // counts allies in a row that do not need healing
                            byte healthyCount = 0;

                            // Each healthy ally adds one and each ally below three quarters of
                            // maxHp resets the count to 0, so the final count is 3 only if all
                            // three are healthy; with ally 0 hurt it ends at 2 and no buff is
                            // chosen. With maxHp 160, an ally below 120 hp counts as hurt. The
                            // last hurt ally becomes the target. Needs three allies.
                            for (byte ally = 0; ally < 3; ++ally) {
                                ++healthyCount;
                                if (allies[ally].hp < (allies[ally].maxHp * 3) / 4) {
                                    if (this.rageStacks >= 10 && GameCanvas.lightLevel == 0) {
                                        this.casting = true;
                                        this.actionIndex = 9;
                                        this.rageStacks = 0;
                                        GameCanvas.lightLevel = 3;
                                        GameCanvas.animTimer = 0;
                                        this.attackTimer = 0;
                                        return;
                                    }

                                    // Heals: action 0 restores 20% of maxHp and, above level 12,
                                    // action 3 restores 40%.
                                    this.actionIndex = 0;
                                    if (this.level > 12) {
                                        this.actionIndex = 3;
                                    }

                                    this.skillTarget = ally;
                                    healthyCount = 0;
                                }
                            }

                            // With every ally healthy, kind 2 buffs instead: action 1 (attack)
                            // above level 6 and action 4 (defence) above level 15, on ally 0 or 1
                            // at random.
                            if (healthyCount > 2) {
                                if (this.level > 6) {
                                    this.actionIndex = 1;
                                }

                                if (this.level > 15) {
                                    this.actionIndex = 4;
                                }

                                this.skillTarget = (byte) this.randomInRange(0, 1);
                            }

                            // When mp does not cover the cost nothing is cast; attackTimer stays
                            // at interval, so the choice is made again on the next tick.
                            if (this.mp >= this.costTable[this.actionIndex]) {
                                this.casting = true;
                                this.mp -= this.costTable[this.actionIndex];
                                ++this.rageStacks;
                                this.attackTimer = 0;
                            }
                            break;
                        }
                        case 2:
                            // Rolls 0 to 3 map to actions 2, 2, 6 and 8, so action 2 comes up half
                            // the time.
                            switch (this.randomInRange(0, 3)) {
                                case 0:
                                    this.actionIndex = 2;
                                    break;
                                case 1:
                                    this.actionIndex = 2;
                                    break;
                                case 2:
                                    this.actionIndex = 6;
                                    break;
                                case 3:
                                    this.actionIndex = 8;
                            }

                            // Each attack skill unlocks when its index is below level / 3: action
                            // 2 from level 9, action 6 from level 21 and action 8 from level 27.
                            if (this.actionIndex < this.level / 3 && this.mp >= this.costTable[this.actionIndex]) {
                                this.casting = true;
                                this.mp -= this.costTable[this.actionIndex];
                                ++this.rageStacks;
                                this.attackTimer = 0;
                            }
                            break;
                        case 3:
                            if (this.rageStacks >= 10 && GameCanvas.lightLevel == 0) {
                                this.casting = true;
                                this.actionIndex = 9;
                                this.rageStacks = 0;
                                GameCanvas.lightLevel = 3;
                                GameCanvas.animTimer = 0;
                                this.attackTimer = 0;
                            } else {
                                boolean hasHealSlot = false;
                                byte healSlot = 0;
                                byte slot = (byte) this.randomInRange(0, 2);

                                // A slot holding heal action 0 or 3 is remembered, the last one
                                // found. When any ally is below three quarters of maxHp, that slot
                                // replaces the random one and the last such ally becomes the
                                // target.
                                for (byte index = 0; index < 3; ++index) {
                                    if (this.slotTypes[index] == 0 || this.slotTypes[index] == 3) {
                                        hasHealSlot = true;
                                        healSlot = index;
                                    }
                                }

                                if (hasHealSlot) {
                                    for (byte index = 0; index < 3; ++index) {
                                        if (allies[index].hp < (allies[index].maxHp * 3) / 4) {
                                            this.skillTarget = index;
                                            slot = healSlot;
                                        }
                                    }
                                }

                                // An empty or unaffordable slot casts nothing; the timer stays at
                                // interval and the roll repeats next tick.
                                if (this.slotTypes[slot] == -1 || this.mp < this.costTable[this.slotTypes[slot]]) {
                                    break;
                                }

                                this.actionIndex = this.slotTypes[slot];
                                this.casting = true;
                                this.mp -= this.costTable[this.actionIndex];
                                ++this.rageStacks;
                                this.attackTimer = 0;
                            }
                    }
                } else {
                    // Kinds 3 and 5 have a single attack, state 4.
                    this.state = 4;
                }
            } else {
                if (this.kind == 7) {
                    if (reachRange == range) {
                        this.state = 8;
                    } else {
                        this.state = 4;
                    }
                }

                // Kind 4's far attack picks the enemy at sort position count - 1, where count is
                // the number within reach; for kinds above 2 sortByPosition runs by descending x.
                // While its first 4 frames play, that enemy's hitEffect is pinned (effectKind 3) 4
                // px left of and 18 px below its position. Example: two enemies in reach pick sort
                // position 1.
                if (this.kind == 4) {
                    if (reachRange == range) {
                        this.state = 8;
                        if (this.countTargets(enemies, reachRange) != 0) {
                            this.targetIndex = this.sortByPosition(enemies)[this.countTargets(enemies, reachRange) - 1];
                            if (this.frameIndex < 4) {
                                enemies[this.sortByPosition(enemies)[this.countTargets(enemies, reachRange) - 1]].effectKind = 3;
                                enemies[this.sortByPosition(enemies)[this.countTargets(enemies, reachRange) - 1]].hasEffect = true;
                            }

                            enemies[this.sortByPosition(enemies)[this.countTargets(enemies, reachRange) - 1]].effectX = enemies[this.sortByPosition(enemies)[this.countTargets(enemies, reachRange) - 1]].x - 4;
                            enemies[this.sortByPosition(enemies)[this.countTargets(enemies, reachRange) - 1]].effectY = enemies[this.sortByPosition(enemies)[this.countTargets(enemies, reachRange) - 1]].y + 18;
                        }
                    } else {
                        this.state = 4;
                    }
                }
            }
        }

        // A timer pushed past interval wraps to 0.
        if (this.attackTimer > interval) {
            this.attackTimer = 0;
        }

        // At the last frame of a plain swing the unit returns to state 0 and restarts its timer:
        // states 4 and 8 for kinds above 2, state 6 for kinds 1 and 2 when no cast is running.
        if (this.isAtEnd() && (this.kind == 2 && this.state == 6 && !this.casting || this.state == 4 && this.kind > 2 || this.state == 8 && this.kind > 2 || this.kind == 1 && this.state == 6 && !this.casting)) {
            this.state = 0;
            this.attackTimer = 0;
        }

        if (this.rageStacks > 10) {
            this.rageStacks = 10;
        }

    }

    /**
     * Walks a lane unit toward its target. It advances only while some target is within range,
     * none overlaps it, no same-kind ally overlaps it from the front and none is within
     * blockRange; kinds above 2 step toward lower x, kinds 1 and 2 toward higher x until their
     * right edge reaches allies[0].x. Separate rules below then back off or clamp.
     */
    private void moveAlongLane(CombatUnit[] enemies, int range, CombatUnit[] allies, int blockRange, TileMap map) {
        if (this.findTargetInRange(enemies, range) != -1 && this.findTargetInRange(enemies, 0) == -1 && !this.hasAllyInFront(allies, 0) && this.findTargetInRange(enemies, blockRange) == -1) {
            if (this.state == 1 || this.state == 0 || this.state == 2) {
                this.state = 1;
                if (this.kind > 2) {
                    this.x -= this.moveStep + this.moveOffset;
                } else if (this.x + this.getWidth() < allies[0].x) {
                    this.x += this.moveStep + this.moveOffset;
                } else {
                    this.state = 0;
                }
            }
        } else if (this.state == 1) {
            this.state = 0;
        }

        // A weaponType 1 party unit that has passed allies[0] steps back in state 2 every tick
        // until it is behind it again.
        if ((this.state == 1 || this.state == 0 || this.state == 2) && this.kind < 3 && this.weaponType == 1 && this.x + this.getWidth() > allies[0].x) {
            this.state = 2;
            this.x -= this.moveStep + this.moveOffset;
        }

        // A unit above kind 2 lying more than 10 px toward lower x from the largest-x living enemy
        // is pushed back toward higher x.
        if (this.kind > 2 && this.x < enemies[this.findFrontmost(enemies)].x - 10) {
            this.x += this.moveStep + this.moveOffset;
        }

        if ((this.kind == 1 || this.kind == 2) && this.x < 0) {
            this.x = 0;
        }

    }

    /**
     * Each action starts its effect when cast state 10 reaches its last frame and waits for the
     * effect to finish. It then applies its result once and sets effect.frameIndex back to 0 for
     * the next use. skillTarget 2 stands for this unit itself in the heals.
     */
    private void updateSkill(CombatUnit[] enemies, CombatUnit[] allies, TileMap map) {
        switch (this.actionIndex) {
            case 0:
                if (this.state == 10 && this.isAtEnd()) {
                    this.attacking = true;
                    this.targetX = allies[this.skillTarget].x;
                    this.targetY = allies[this.skillTarget].y;
                    if (this.skillTarget == 2) {
                        this.targetX = this.x;
                    }

                    this.targetY = this.y;
                    this.effect.frame = 0;
                }

                if (!this.effect.isFinished() || !this.attacking) {
                    return;
                }

                this.attacking = false;
                if (this.skillTarget != 2) {
                    allies[this.skillTarget].healing = true;
                    // A dead ally (hp 0 or less) still gets the popup but no hp. Example: maxHp
                    // 160 gives 32. The self-heal below has no hp check.
                    allies[this.skillTarget].healAmount = (allies[this.skillTarget].maxHp * 20) / 100;
                    if (allies[this.skillTarget].hp > 0) {
                        allies[this.skillTarget].hp += (allies[this.skillTarget].maxHp * 20) / 100;
                    }
                } else {
                    this.healing = true;
                    this.healAmount = (this.maxHp * 20) / 100;
                    this.hp += (this.maxHp * 20) / 100;
                }

                this.effect.frameIndex = 0;
                break;
            case 1:
                if (this.state == 10 && this.isAtEnd()) {
                    this.attacking = true;
                    this.effect.frame = 1;
                }

                this.targetX = allies[this.skillTarget].x;
                this.targetY = allies[this.skillTarget].y;
                if (!this.effect.isFinished() || !this.attacking) {
                    return;
                }

                this.attacking = false;
                // Half of the target's attack is stored as attackBuff, which tickBuffs adds for 120
                // ticks. A target that already has one is not stacked.
                if (allies[this.skillTarget].attackBuff == 0) {
                    allies[this.skillTarget].attackBuff = allies[this.skillTarget].attack / 2;
                }

                this.effect.frameIndex = 0;
                break;
            case 2:
                if (this.state == 10 && this.isAtEnd()) {
                    this.attacking = true;
                    // Attack actions 2, 6 and 8 only aim and play the effect; the damage comes
                    // from the enemies' own updateAi, which finds this attacking effect's box 1
                    // through findEffectHitIndex.
                    if (enemies[this.sortByPosition(enemies)[0]].isLeader) {
                        this.targetX = enemies[this.sortByPosition(enemies)[1]].x;
                        this.targetY = enemies[this.sortByPosition(enemies)[1]].y;
                    } else {
                        this.targetX = enemies[this.sortByPosition(enemies)[0]].x;
                        this.targetY = enemies[this.sortByPosition(enemies)[0]].y;
                    }

                    this.effect.frame = 2;
                }

                if (!this.effect.isFinished() || !this.attacking) {
                    return;
                }

                this.attacking = false;
                this.effect.frameIndex = 0;
                break;
            case 3:
                if (this.state == 10 && this.isAtEnd()) {
                    this.attacking = true;
                    this.targetX = allies[this.skillTarget].x;
                    this.targetY = allies[this.skillTarget].y;
                    if (this.skillTarget == 2) {
                        this.targetX = this.x;
                    }

                    this.targetY = this.y;
                    this.effect.frame = 0;
                }

                if (!this.effect.isFinished() || !this.attacking) {
                    return;
                }

                this.attacking = false;
                if (this.skillTarget != 2) {
                    allies[this.skillTarget].healing = true;
                    allies[this.skillTarget].healAmount = (allies[this.skillTarget].maxHp * 40) / 100;
                    if (allies[this.skillTarget].hp > 0) {
                        allies[this.skillTarget].hp += (allies[this.skillTarget].maxHp * 40) / 100;
                    }
                } else {
                    this.healing = true;
                    this.healAmount = (this.maxHp * 40) / 100;
                    this.hp += (this.maxHp * 40) / 100;
                }

                this.effect.frameIndex = 0;
                break;
            case 4:
                if (this.state == 10 && this.isAtEnd()) {
                    this.attacking = true;
                    this.effect.frame = 1;
                }

                this.targetX = allies[this.skillTarget].x;
                this.targetY = allies[this.skillTarget].y;
                if (!this.effect.isFinished() || !this.attacking) {
                    return;
                }

                this.attacking = false;
                // Works like action 1, but halves defence into defenceBuff.
                if (allies[this.skillTarget].defenceBuff == 0) {
                    allies[this.skillTarget].defenceBuff = allies[this.skillTarget].defence / 2;
                }

                this.effect.frameIndex = 0;
                break;
            case 5:
                // Action 5 freezes the first enemy in sortByPosition when frame 4 starts, holds
                // for 50 ticks, then plays frame 5 and unfreezes every enemy. Against a first
                // enemy of kind 8 or above, phase jumps to 50 so the hold ends on the next tick.
                if (this.state == 10 && this.isAtEnd()) {
                    this.attacking = true;
                    if (enemies[this.sortByPosition(enemies)[0]].isLeader) {
                        this.targetX = enemies[this.sortByPosition(enemies)[1]].x;
                        this.targetY = enemies[this.sortByPosition(enemies)[1]].baseY;
                    } else {
                        this.targetX = enemies[this.sortByPosition(enemies)[0]].x;
                        this.targetY = enemies[this.sortByPosition(enemies)[0]].baseY;
                    }

                    this.effect.frame = 3;
                } else if (this.effect.frame == 3 && this.effect.isFinished()) {
                    this.effect.frame = 4;
                } else if (this.effect.frame == 4 && this.phase < 50) {
                    if (this.phase == 0) {
                        enemies[this.sortByPosition(enemies)[0]].frozen = true;
                    }

                    ++this.phase;
                } else if (this.effect.frame == 4 && this.phase == 50) {
                    this.effect.frame = 5;
                    this.phase = 0;

                    for (byte index = 0; index < enemies.length; ++index) {
                        enemies[index].frozen = false;
                    }
                } else if (this.effect.frame == 5 && this.effect.isFinished() && this.attacking) {
                    this.attacking = false;
                    this.effect.frameIndex = 0;
                }

                if (this.effect.frame == 4 && enemies[this.sortByPosition(enemies)[0]].kind > 7) {
                    this.phase = 50;
                }
                break;
            case 6:
                if (this.state == 10 && this.isAtEnd()) {
                    this.attacking = true;
                    if (enemies[this.sortByPosition(enemies)[0]].isLeader) {
                        this.targetX = enemies[this.sortByPosition(enemies)[1]].x;
                        this.targetY = enemies[this.sortByPosition(enemies)[1]].y;
                    } else {
                        this.targetX = enemies[this.sortByPosition(enemies)[0]].x;
                        this.targetY = enemies[this.sortByPosition(enemies)[0]].y;
                    }

                    this.effect.frame = 6;
                }

                if (!this.effect.isFinished() || !this.attacking) {
                    return;
                }

                this.attacking = false;
                this.effect.frameIndex = 0;
                break;
            case 7:
                if (this.state == 10 && this.isAtEnd()) {
                    this.attacking = true;
                    this.targetX = allies[this.skillTarget].x;
                    this.targetY = allies[this.skillTarget].y;
                    this.effect.frame = 7;
                }

                if (!this.effect.isFinished() || !this.attacking) {
                    return;
                }

                this.attacking = false;
                // A fifth of this unit's mp, rounded down, goes to the target: 23 mp passes
                // 4 and keeps 19.
                allies[this.skillTarget].mp += this.mp / 5;
                this.mp -= this.mp / 5;
                this.effect.frameIndex = 0;
                break;
            case 8:
                if (this.state == 10 && this.isAtEnd()) {
                    this.attacking = true;
                    if (enemies[this.sortByPosition(enemies)[0]].isLeader) {
                        this.targetX = enemies[this.sortByPosition(enemies)[1]].x;
                        this.targetY = enemies[this.sortByPosition(enemies)[1]].y;
                    } else {
                        this.targetX = enemies[this.sortByPosition(enemies)[0]].x;
                        this.targetY = enemies[this.sortByPosition(enemies)[0]].y;
                    }

                    this.effect.frame = 8;
                }

                if (!this.effect.isFinished() || !this.attacking) {
                    return;
                }

                this.attacking = false;
                this.effect.frameIndex = 0;
                break;
            case 9:
                if (this.state == 10 && this.isAtEnd()) {
                    this.attacking = true;
                    // The area heal is aimed at scrollX plus half this unit's width, on
                    // allies[0]'s ground line, and when done heals every ally 40% of its own
                    // maxHp; allies at 0 hp only get the popup.
                    this.targetX = this.getWidth() / 2 + map.scrollX;
                    this.targetY = allies[0].baseY;
                    this.effect.frame = 9;
                }

                if (this.effect.isFinished() && this.attacking) {
                    this.attacking = false;

                    for (byte index = 0; index < allies.length; ++index) {
                        allies[index].healing = true;
                        allies[index].healAmount = (allies[index].maxHp * 40) / 100;
                        if (allies[index].hp > 0) {
                            allies[index].hp += (allies[index].maxHp * 40) / 100;
                        }
                    }

                    this.effect.frameIndex = 0;
                }
        }

    }

    /**
     * Drives kind 1's cast effects, one case per actionIndex. Each case starts its effect at a
     * given state and frame of the cast, moves targetX and targetY each tick, switches
     * effect.frame at fixed points, and ends by clearing attacking, casting or both; cases that
     * break fall to the common reset at the end. Hits land through the enemies' findEffectHitIndex
     * while attacking is set.
     */
    private void updateSkillLane(CombatUnit[] enemies, TileMap map) {
        int targetSlot;
        switch (this.actionIndex) {
            case 1:
                // Action 1 fires at frame 1 of cast state 10 and moves 30 px per tick; once it
                // passes the right edge of the view it turns into frame 9 on the first sorted
                // enemy, or the second when the first is a leader, starting phase at 1 in that
                // case.
                if (this.state == 10 && this.frameIndex == 1) {
                    this.attacking = true;
                    this.effect.frame = 4;
                    this.targetX = this.x;
                    this.targetY = this.y;
                    this.phase = 0;
                }

                if (this.effect.frame == 4 && this.attacking) {
                    this.targetX += 30;
                }

                if (this.targetX + this.effect.frameIndex > GameCanvas.screenWidth + map.scrollX && this.effect.frame != 9 && this.attacking) {
                    this.effect.frame = 9;
                    if (enemies[this.sortByPosition(enemies)[0]].isLeader) {
                        this.targetX = enemies[this.sortByPosition(enemies)[1]].x;
                        if (this.phase == 0) {
                            this.phase = 1;
                        }
                    } else {
                        this.targetX = enemies[this.sortByPosition(enemies)[0]].x;
                    }
                }

                // Each finished frame 9 moves to the next sorted enemy, 6 px past its x, until
                // phase reaches the last index: with three enemies and no leader it strikes sorted
                // entries 0, 1 and 2 before ending the cast.
                if (this.effect.frame == 9 && this.effect.isFinished() && this.attacking) {
                    if (this.phase < enemies.length - 1) {
                        ++this.phase;
                        this.targetX = enemies[this.sortByPosition(enemies)[this.phase]].x + 6;
                        return;
                    }

                    this.attacking = false;
                    this.casting = false;
                    this.phase = 0;
                    this.effect.frameIndex = 0;
                }
                return;
            case 2:
            case 7:
                // Actions 2 and 7 launch once cast state 12 plays, move 10 px per tick through
                // frames 0 and 1, and turn into frame 9, 26 px below the unit, when they reach the
                // target's x; a finished frame 9 falls through to the reset below.
                if (this.state == 12 && !this.attacking) {
                    this.attacking = true;
                    this.effect.frame = 0;
                    this.targetX = this.x;
                    this.targetY = this.y;
                }

                if (this.effect.frame == 0 && this.effect.isFinished() && this.attacking) {
                    this.effect.frame = 1;
                }

                if (this.effect.frame == 0 || this.effect.frame == 1) {
                    this.targetX += 10;
                }

                targetSlot = 0;
                if (enemies[this.sortByPosition(enemies)[0]].isLeader) {
                    targetSlot = 1;
                }

                if (this.effect.frame == 1 && this.targetX >= enemies[this.sortByPosition(enemies)[targetSlot]].x && this.attacking) {
                    this.effect.frame = 9;
                    this.targetY = this.y + 26;
                    this.effect.frameIndex = 0;
                }

                if (this.effect.frame == 9 && this.effect.isFinished() && this.attacking) {
                    break;
                }
                return;
            case 3:
                // Action 3 plays frame 7, then frame 8 moving 30 px per tick until it reaches the
                // target's x, where frame 10 lands exactly on it.
                if (this.state == 10 && !this.attacking) {
                    this.attacking = true;
                    this.effect.frame = 7;
                    this.targetX = this.x;
                    this.targetY = this.y;
                    this.effect.frameIndex = 0;
                }

                if (this.effect.frame == 7 && this.effect.isFinished() && this.attacking) {
                    this.effect.frame = 8;
                }

                if (this.effect.frame == 8 && !this.effect.isFinished() && this.attacking) {
                    this.targetX += 30;
                    if (enemies[this.sortByPosition(enemies)[0]].isLeader) {
                        if (this.targetX >= enemies[this.sortByPosition(enemies)[1]].x) {
                            this.effect.frame = 10;
                            this.targetX = enemies[this.sortByPosition(enemies)[1]].x;
                        }
                    } else if (this.targetX >= enemies[this.sortByPosition(enemies)[0]].x) {
                        this.effect.frame = 10;
                        this.targetX = enemies[this.sortByPosition(enemies)[0]].x;
                    }
                }

                if (this.effect.frame == 10 && this.effect.isFinished() && this.attacking) {
                    this.attacking = false;
                    this.casting = false;
                    this.effect.frameIndex = 0;
                }
                return;
            case 4:
            default:
                return;
            case 5:
                // Action 5 counts phase up to 120 as a timer. Frame 3 turns into frame 9, 50 px
                // further on, once targetX + 50 reaches the target's x; without that landing the
                // effect is reset after phase passes 60.
                if (this.state == 12 && this.frameIndex == 1) {
                    this.attacking = true;
                    this.effect.frame = 2;
                    this.targetX = this.x;
                    this.targetY = this.y;
                    this.phase = 0;
                }

                if (this.phase < 120) {
                    ++this.phase;
                }

                if (this.effect.frame == 2 && this.effect.isFinished()) {
                    this.effect.frame = 3;
                }

                targetSlot = 0;
                if (enemies[this.sortByPosition(enemies)[0]].isLeader) {
                    targetSlot = 1;
                }

                // Impact needs the target on the ground, with y equal to baseY.
                if (this.effect.frame == 3 && this.targetX + 50 >= enemies[this.sortByPosition(enemies)[targetSlot]].x && enemies[this.sortByPosition(enemies)[targetSlot]].y == enemies[this.sortByPosition(enemies)[targetSlot]].baseY) {
                    this.effect.frame = 9;
                    this.effect.frameIndex = 0;
                    this.targetX += 50;
                    this.targetY = this.y + 26;
                }

                if (this.effect.frame == 9 && this.effect.isFinished() || this.phase > 60 && this.effect.frame != 9) {
                    break;
                }
                return;
            case 6:
                // Action 6 also resets attackTimer at launch and actionIndex to 0 when its last
                // strike finishes.
                if (this.state == 10 && this.frameIndex == 1) {
                    this.attackTimer = 0;
                    this.attacking = true;
                    this.effect.frame = 5;
                    this.targetX = this.x;
                    this.targetY = this.y;
                    this.phase = 0;
                }

                if (this.effect.frame == 5 && this.effect.isFinished() && this.attacking) {
                    this.effect.frame = 6;
                    if (enemies[this.sortByPosition(enemies)[0]].isLeader) {
                        this.targetX = enemies[this.sortByPosition(enemies)[1]].x;
                        if (this.phase == 0) {
                            this.phase = 1;
                        }
                    } else {
                        this.targetX = enemies[this.sortByPosition(enemies)[0]].x;
                    }

                    // The strike starts above the top of the view and falls 30 px per tick until
                    // it passes the target's y. Each finished frame 10 moves on to the next
                    // enemy.
                    this.targetY = -this.getHeight() - 10;
                }

                if (this.attacking && this.effect.frame == 10 && this.effect.isFinished()) {
                    if (this.phase < enemies.length - 1) {
                        this.effect.frame = 6;
                        ++this.phase;
                        this.targetX = enemies[this.sortByPosition(enemies)[this.phase]].x;
                        this.targetY = -this.getHeight() - 10;
                    } else {
                        this.attacking = false;
                        this.casting = false;
                        this.phase = 0;
                        this.effect.frameIndex = 0;
                        this.actionIndex = 0;
                    }
                }

                if (this.effect.frame == 6 && this.attacking) {
                    this.targetY += 30;
                    if (this.targetY > enemies[this.sortByPosition(enemies)[this.phase]].y) {
                        this.effect.frame = 10;
                    }
                }
                return;
        }

        // Common end for actions 2, 7 and 5: the effect stops and phase resets, while casting
        // keeps its value.
        this.attacking = false;
        this.phase = 0;
        this.effect.frameIndex = 0;
    }

    /**
     * Used by kinds 8 and up other than 10. Frame 0 sweeps the effect 30 px towards lower x per
     * repeat while targetX stays above x - 116. Frame 1 is the kind 8 grab on enemies[0]: pinned
     * for 30 frames, shaken and flashed, then released into skill 9 with y raised by 60.
     */
    private void updateSkillSimple(CombatUnit[] enemies) {
        if (this.effect.frame == 0) {
            // During frame 0, after the fourth effect frame kind 8 lifts targetY 16 px per tick,
            // 32 px after the twelfth, while other kinds shake the screen vertically.
            if (this.effect.frameIndex > 3) {
                if (this.kind == 8) {
                    this.targetY -= 16;
                } else {
                    this.shakeActive = true;
                    this.shakeMode = 0;
                }
            }

            if (this.effect.frameIndex > 11 && this.kind == 8) {
                this.targetY -= 16;
            }

            // Each finished pass moves targetX 30 px toward lower x and replays; kind 8 resets
            // targetY to y + 56 each time. With x unchanged, a sweep from x - 56 plays at x - 56,
            // x - 86 and x - 116, and one from x - 40 plays four times.
            if (this.effect.isFinished() && this.targetX > this.x - 56 - 60) {
                if (this.kind == 8) {
                    this.targetY = this.y + 56;
                }

                this.targetX -= 30;
                this.effect.frameIndex = 0;
            } else if (this.effect.isFinished()) {
                this.attacking = false;
                this.effect.frameIndex = 0;
                if (this.kind == 11) {
                    this.attackTimer = 0;
                }
            }
        } else if (this.effect.frame == 1 && this.kind == 8) {
            // For the first 30 frames the effect stays pinned to the grabbed enemy.
            if (this.effect.frameIndex < 30) {
                this.targetX = enemies[0].x - 14;
                this.targetY = enemies[0].y + 6;
            }

            // Pulls the grabbed enemy down to its ground line at once.
            if (this.effect.frameIndex < 3 && enemies[0].y != enemies[0].baseY) {
                enemies[0].y = enemies[0].baseY;
            }

            if (this.effect.frameIndex > 3 && this.effect.frameIndex < 6) {
                enemies[0].shakeOffset += 20;
            }

            if (this.effect.frameIndex == 7) {
                enemies[0].shakeOffset = 0;
                GameCanvas.flashRed = true;
            }

            // At frame 30 the enemy is released into knockback script 9, starting 60 px lower;
            // that script lifts it 30 px per tick to 80 above baseY and drops it with a 6-tick
            // stun.
            if (this.effect.frameIndex == 30) {
                GameCanvas.flashRed = false;
                enemies[0].frozen = false;
                enemies[0].skillActive = true;
                enemies[0].skillId = 9;
                enemies[0].y += 60;
            }

            if (this.effect.isFinished()) {
                GameCanvas.hasOverlay = false;
                this.attacking = false;
                this.effect.frameIndex = 0;
                this.clipEnabled = false;
            }
        }

    }

    /**
     * Kind 8 AI. It walks toward lower x until a target is in range and counts hits into waitTimer
     * and aggro, which unlock two specials: after more than 5 hits in range, a backstep and sweep
     * (state 7, effect frame 0); after aggro passes aggroLimit and a heavy swing ends, a backstep
     * and grab (state 8, effect frame 1) on enemies[0]. Both begin with 10 ticks stepping toward
     * higher x in state 2.
     */
    private void updateRetreat(CombatUnit[] enemies, int range, TileMap map) {
        if (this.findTargetInRange(enemies, range) == -1 && !this.attacking && (this.state == 0 || this.state == 1)) {
            this.x -= this.moveStep + this.moveOffset;
            this.state = 1;
        }

        if (this.findTargetIndex(enemies) != -1 && this.findTargetInRange(enemies, range) != -1 && this.engaged) {
            ++this.waitTimer;
        }

        if (this.findTargetIndex(enemies) != -1 && this.engaged) {
            ++this.aggro;
        }

        if (this.aggro > this.aggroLimit && this.state == 4 && this.isAtEnd()) {
            this.enraged = true;
        }

        if (this.enraged) {
            // Post-increment: the ticks with phaseTimer 0 to 9 step back and cancel any cast;
            // after that the wind-up state plays.
            if (this.phaseTimer++ < 10) {
                this.x += this.moveStep + this.moveOffset;
                this.state = 2;
                this.casting = false;
                this.castFrame = 0;
            } else {
                if (this.state != 8 && this.state != 7 && !this.attacking) {
                    this.state = 8;
                    this.frameIndex = 0;
                }

                // Aggro past 25 drops the grab without firing it.
                if (this.aggro > 25) {
                    this.state = 0;
                    this.waitTimer = 0;
                    this.aggro = 0;
                    this.phaseTimer = 0;
                    this.enraged = false;
                }

                if (this.isAtEnd() && this.state != 0) {
                    // grab the leading enemy
                    this.effect.frame = 1;
                    this.targetX = enemies[0].x - 14;
                    this.targetY = enemies[0].y + 6;
                    // The grabbed unit is frozen, put in hit state 3 and clipped, and
                    // GameCanvas.hasOverlay stays set until updateSkillSimple ends the grab.
                    GameCanvas.hasOverlay = true;
                    enemies[0].frozen = true;
                    enemies[0].state = 3;
                    enemies[0].clipEnabled = true;
                    this.state = 0;
                    this.waitTimer = 0;
                    this.aggro = 0;
                    this.phaseTimer = 0;
                    this.attacking = true;
                    this.enraged = false;
                }
            }
        }

        if (this.waitTimer > 5) {
            if (this.phaseTimer++ < 10) {
                this.x += this.moveStep + this.moveOffset;
                this.state = 2;
                this.casting = false;
                this.castFrame = 0;
            } else {
                if (this.state != 8 && this.state != 7 && !this.attacking) {
                    this.state = 7;
                    this.frameIndex = 0;
                }

                if (this.isAtEnd() && this.state != 0) {
                    this.effect.frame = 0;
                    this.targetX = this.x - 56;
                    this.targetY = this.y + 56;
                    this.state = 0;
                    this.waitTimer = 0;
                    this.phaseTimer = 0;
                    this.attacking = true;
                }
            }
        }

        // Each living enemy with x above x - range pushes this unit one step toward higher x,
        // except during the grab wind-up; two such enemies with moveStep 2 give 4 px.
        for (byte index = 0; index < enemies.length; ++index) {
            if (enemies[index] != null && !enemies[index].dead && enemies[index].hp > 0 && enemies[index].x > this.x - range && this.state != 8) {
                this.x += this.moveStep + this.moveOffset;
            }
        }

        if (!this.attacking) {
            this.updateRetreatAttack(enemies, range, map);
        }

    }

    /**
     * Kind 8's basic attacks, run only while no effect is out. Past aggroLimit a free unit goes to
     * heavy swing state 4, which reactToHit turns into a slide knockback on the enemy it hits;
     * otherwise, with a target in range, the timer starts a cast of idleSequence.
     */
    private void updateRetreatAttack(CombatUnit[] enemies, int range, TileMap map) {
        if (GameCanvas.checkKey14()) {
            return;
        }

        if (this.state == 0 || this.state == 1) {
            if (this.aggro > this.aggroLimit) {
                this.state = 4;
            } else if (this.findTargetInRange(enemies, range) != -1 && this.attackTimer++ == this.attackInterval && !this.casting) {
                this.casting = true;
            }
        }

        if (this.attackTimer > this.attackInterval) {
            this.attackTimer = 0;
        }

        if (this.isAtEnd() && !this.casting && (this.state == 4 || this.state == 5)) {
            this.state = 0;
        }

    }

    /**
     * Kind 9 AI with three triggers: more than 100 idle ticks or more than 5 hit ticks fire the
     * sweep (state 5, effect frame 0 at x - 40, driven by updateSkillSimple); more than 40 ticks
     * in state 7 drop the falling effect (frames 1 to 3); aggro past aggroLimit - 10 starts the
     * retreat cycle that revives allies 1 and 2. Otherwise it attacks in state 4 on its timer and
     * drifts back to x 410.
     */
    private void updateBossBehavior(CombatUnit[] enemies, TileMap map, CombatUnit[] allies) {
        if (!this.attacking && this.state == 0) {
            ++this.idleTimer;
        }

        if (this.idleTimer > 100) {
            this.idleTimer = 0;
            if (this.state == 0 && this.state != 5 && !this.attacking) {
                this.state = 5;
                this.attacking = true;
                this.effect.frame = 0;
                this.targetX = this.x - 40;
                this.targetY = this.y;
            }
            return;
        }

        if (this.findTargetIndex(enemies) != -1 && this.engaged && !this.isLeader) {
            ++this.waitTimer;
        }

        if (this.waitTimer > 5) {
            if (this.state != 5 && !this.attacking) {
                this.state = 5;
            }

            if (this.state == 5 && this.isAtEnd()) {
                this.attacking = true;
                this.effect.frame = 0;
                this.targetX = this.x - 40;
                this.targetY = this.y;
                this.waitTimer = 0;
            }
            return;
        }

        if (this.state == 7) {
            ++this.phaseTimer;
        }

        // The falling effect starts at y 50 and, once frame 1 finishes, drops 10 px per tick; it
        // passes 150 after 11 ticks and switches to frame 3.
        if (this.phaseTimer > 40 && !this.attacking) {
            this.attacking = true;
            this.effect.frame = 1;
            this.targetX = this.x;
            this.targetY = 50;
            this.phaseTimer = 0;
        }

        if (this.attacking && this.effect.frame != 0) {
            if (this.effect.frame == 1 && this.effect.isFinished()) {
                this.effect.frame = 2;
            }

            if (this.effect.frame == 2) {
                this.targetY += 10;
            }

            if (this.targetY > 150) {
                this.effect.frame = 3;
            }

            if (this.effect.frame == 3 && this.effect.isFinished()) {
                this.attacking = false;
            }
        }

        if (this.findTargetIndex(enemies) != -1 && this.engaged && !this.isLeader) {
            ++this.aggro;
        }

        // Retreat cycle, past 10 hit ticks with the default aggroLimit: walk 10 px per tick toward
        // higher x past 480 (state 6), come back until left of enemies[0], allies[1] and
        // allies[2], then revive allies 1 and 2 at full hp at x 480 and 490 (state 7). Needs at
        // least three allies.
        if (this.aggro > this.aggroLimit - 10) {
            // leaves the field, revives two allies, then returns
            this.isLeader = true;
            if (this.state < 6) {
                this.x += 10;
                if (this.x > 480) {
                    this.state = 6;
                }
            } else if (this.state == 6) {
                this.x -= 10;
                if (this.x < enemies[0].x && this.x < allies[1].x && this.x < allies[2].x) {
                    this.state = 7;
                    allies[1].dead = false;
                    allies[1].x = 480;
                    allies[1].hp = allies[1].maxHp;
                    allies[2].dead = false;
                    allies[2].x = 490;
                    allies[2].hp = allies[2].maxHp;
                }
            } else if (this.state == 7) {
                if (this.x > enemies[0].x + 60) {
                    this.state = 9;
                }

                if (this.x < enemies[0].x - 50) {
                    this.state = 10;
                }

                if (allies[1].hp <= 0 && allies[2].hp <= 0) {
                    this.state = 8;
                }
            } else if (this.state == 8) {
                this.x += 10;
                if (this.x > 480) {
                    this.state = 0;
                    this.x = 480;
                    this.aggro = 0;
                    this.isLeader = false;
                }
            } else if (this.state == 9) {
                this.x -= 10;
                if (this.x < enemies[0].x && this.x < allies[1].x && this.x < allies[2].x) {
                    this.state = 7;
                }
            } else if (this.state == 10) {
                this.x += 10;
                if (this.x > enemies[0].x && this.x < allies[1].x && this.x < allies[2].x || this.x > 450) {
                    this.state = 7;
                }
            }
            return;
        }

        // Normal attack, only outside states 6 and 7: the compare-then-increment fires state 4 on
        // the tick the timer equals attackInterval.
        if (this.state != 6 && this.state != 7) {
            if (this.findTargetInRange(enemies, this.detectRange) != -1 && this.attackTimer++ == this.attackInterval) {
                this.state = 4;
                this.attackTimer = 0;
            }

            if (this.isAtEnd() && !this.casting && (this.state == 4 || this.state == 5)) {
                this.state = 0;
                this.attackTimer = 0;
            }

            if (this.state == 0 && this.x > 410) {
                this.x -= 10;
            }
        }

    }

    /**
     * Kind 10 AI for a pair of guards that coordinate through allies: side 0's partner is
     * allies[1], side 1's is allies[0]. laneState cycles drift, crouch, descend and return; aggro
     * counts finished crouches and at 4 fires the screen sweep (effect frames 0 to 2), while 10
     * hit ticks make both guards descend together and fire the falling strike (frames 3 and 4).
     */
    private void updateGuardAi(CombatUnit[] enemies, CombatUnit[] allies) {
        if (this.findTargetIndex(enemies) != -1 && this.engaged && !this.isLeader && !this.attacking) {
            ++this.waitTimer;
        }

        // The sweep starts at (112, 68) and runs 10 px per tick toward higher x with
        // GameCanvas.screenShift at 10; past 240 it becomes frame 1 on enemies[0]'s ground line
        // moving back, then frame 2 until targetX drops below 0, which clears aggro on both
        // guards.
        if (!this.attacking && this.aggro > 3) {
            this.attacking = true;
            this.effect.frame = 0;
            this.targetX = 112;
            this.targetY = 68;
        }

        // While this guard's aggro is past 3, the partner's aggro and attack are cancelled, so
        // only one guard runs the sweep.
        if (this.side == 0) {
            if (this.aggro > 3) {
                allies[1].aggro = 0;
                allies[1].attacking = false;
            }
        } else if (this.aggro > 3) {
            allies[0].aggro = 0;
            allies[0].attacking = false;
        }

        // After 10 hit ticks both guards share the count and converge: side 0 drifts toward higher
        // x up to 70 and side 1 toward lower x down to 130, with screenShift toggling between 2
        // and 0. When this guard is in place and its partner is dead or also in place and still in
        // laneState 0, both enter laneState 1 and this one gets hasLaneHop.
        if (this.laneState == 0) {
            if (this.waitTimer >= 10 && !this.attacking) {
                allies[1].waitTimer = this.waitTimer;
                allies[0].waitTimer = this.waitTimer;
                this.laneDirA = 2;
                this.laneDirB = 1;
                if (this.phaseTimer % 2 == 0) {
                    GameCanvas.screenShift = 2;
                } else {
                    GameCanvas.screenShift = 0;
                }

                ++this.phaseTimer;
                if (this.phaseTimer > 2) {
                    this.phaseTimer = 0;
                }

                if (this.side == 0 && this.x >= 70 && (allies[1].dead || allies[1].x <= 130 && allies[1].laneState == 0)) {
                    this.laneState = 1;
                    allies[1].laneState = 1;
                    this.hasLaneHop = true;
                }

                if (this.side == 1 && this.x <= 130 && (allies[0].dead || allies[0].x >= 70 && allies[0].laneState == 0)) {
                    this.laneState = 1;
                    allies[0].laneState = 1;
                    this.hasLaneHop = true;
                }
            } else {
                // Otherwise drift directions reroll every 11 ticks, and the timer, compared before
                // incrementing, starts a solo crouch once it exceeds attackInterval.
                ++this.phaseTimer;
                if (this.phaseTimer > 10) {
                    this.laneDirA = (byte) this.randomInRange(0, 2);
                    this.laneDirB = (byte) this.randomInRange(0, 2);
                    this.phaseTimer = 0;
                }

                if (this.attackTimer++ > this.attackInterval && !this.attacking) {
                    this.laneState = 1;
                    this.attackTimer = 0;
                    this.phaseTimer = 0;
                }
            }
        } else if (this.laneState == 1) {
            this.state = 1;
            ++this.phaseTimer;
            if (this.phaseTimer > 10) {
                this.laneState = 2;
                this.phaseTimer = 0;
                ++this.aggro;
            }
        } else if (this.laneState == 2) {
            if (this.y > enemies[0].baseY + 15) {
                this.state = 3;
                ++this.phaseTimer;
                if (this.phaseTimer == 1) {
                    this.shakeActive = true;
                    this.shakeMode = 0;
                }

                // The falling strike needs hasLaneHop, 10 hit ticks and no effect already out.
                if (this.waitTimer >= 10 && this.hasLaneHop && !this.attacking) {
                    this.attacking = true;
                    this.effect.frame = 3;
                    this.targetX = 200;
                    this.targetY = 30;
                    this.waitTimer = 0;
                }

                if (this.phaseTimer > 30) {
                    this.phaseTimer = 0;
                    this.laneState = 3;
                }
            } else {
                this.state = 2;
                this.y += 10;
            }
        } else if (this.laneState == 3) {
            this.state = 0;
            this.y -= 10;
            if (this.y <= this.baseY) {
                this.laneState = 0;
            }
        }

        if (this.attacking) {
            if (this.effect.frame == 3) {
                this.targetY += 20;
                if (this.targetY > enemies[0].baseY) {
                    this.effect.frame = 4;
                    this.effect.frameIndex = 0;
                }
            }

            // Each finished impact moves the strike 40 px toward lower x and drops it again from y
            // 30 while targetX is above 20: from 200 it lands at 200, 160, 120, 80, 40 and 0, then
            // clears hasLaneHop and waitTimer on both guards.
            if (this.effect.frame == 4 && this.effect.isFinished()) {
                if (this.targetX > 20) {
                    this.targetX -= 40;
                    this.effect.frame = 3;
                    this.targetY = 30;
                } else {
                    this.attacking = false;
                    this.hasLaneHop = false;
                    this.waitTimer = 0;
                    if (this.side == 0) {
                        allies[1].hasLaneHop = false;
                        allies[1].waitTimer = 0;
                        allies[1].attacking = false;
                    } else {
                        allies[0].hasLaneHop = false;
                        allies[0].waitTimer = 0;
                        allies[0].attacking = false;
                    }
                }
            }

            if (this.effect.frame == 0) {
                this.targetX += 10;
                if (this.targetX > 240) {
                    this.effect.frame = 1;
                    this.targetY = enemies[0].baseY;
                    this.effect.frameIndex = 0;
                }

                GameCanvas.screenShift = 10;
            }

            if (this.effect.frame == 1) {
                GameCanvas.screenShift = 0;
                this.targetX -= 10;
                if (this.effect.isFinished()) {
                    this.effect.frame = 2;
                }
            }

            if (this.effect.frame == 2) {
                this.targetX -= 10;
                if (this.targetX < 0) {
                    this.attacking = false;
                    this.aggro = 0;
                    if (this.side == 0) {
                        allies[1].aggro = 0;
                        allies[1].attacking = false;
                    } else {
                        allies[0].aggro = 0;
                        allies[0].attacking = false;
                    }
                }
            }
        }

        if (this.side == 0) {
            switch (this.laneDirA) {
                case 1:
                    if (this.x > 20) {
                        this.x -= 2;
                    }
                    break;
                case 2:
                    if (this.x < 70) {
                        this.x += 2;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        switch (this.laneDirB) {
            case 1:
                if (this.x > 130) {
                    this.x -= 2;
                }
                break;
            case 2:
                if (this.x < 180) {
                    this.x += 2;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Kind 11 AI. With no effect out it fires the first that applies: the sweep (frame 0) once
     * attackTimer passes attackInterval, a drop (frame 4) from the top of the view while the timer
     * is below interval, a lobbed shot (frames 2 then 3) after more than 10 hit ticks, or a close
     * blast (frame 1) after more than 6. Later checks in the same tick see attacking set and do
     * nothing.
     */
    private void updateIdleAi(CombatUnit[] enemies, TileMap map) {
        if (GameCanvas.checkKey14()) {
            return;
        }

        if (this.attackTimer++ > this.attackInterval && !this.attacking) {
            this.attacking = true;
            this.effect.frame = 0;
            this.targetX = this.x - 40;
            this.targetY = this.y;
        }

        if (this.attackTimer < this.attackInterval && !this.attacking && this.waitTimer < 10 && this.aggro < 7) {
            this.attacking = true;
            this.effect.frame = 4;
            // The drop column lies 10 times k px toward lower x, with k random from 1 to
            // (screenWidth - width) / 10: with a 240 px screen and a 40 px unit that is 10 to 200
            // px.
            this.targetX = this.x - 10 * this.randomInRange(1, (GameCanvas.screenWidth - this.getWidth()) / 10);
            this.targetY = 0;
        }

        if (this.findTargetIndex(enemies) != -1 && this.engaged && !this.isLeader) {
            ++this.waitTimer;
        }

        if (this.findTargetIndex(enemies) != -1 && this.findTargetInRange(enemies, this.detectRange) != -1 && this.engaged) {
            ++this.aggro;
        }

        if (this.waitTimer > 10 && !this.attacking) {
            this.attacking = true;
            this.effect.frame = 2;
            this.targetX = this.x - 40;
            this.targetY = this.y - 60;
            this.state = 2;
        }

        // While its frame 1 plays, the close blast makes any party unit it touches run knockback
        // script 10 through reactToHit.
        if (this.aggro > 6 && !this.attacking) {
            this.attacking = true;
            this.effect.frame = 1;
            this.targetX = this.x - 10;
            this.targetY = this.y;
            this.effect.frameIndex = 0;
            this.shakeActive = true;
        }

        if (this.effect.frame == 1 && this.attacking && this.effect.isFinished()) {
            this.attacking = false;
            this.aggro = 0;
        }

        if (this.effect.frame == 4 && this.attacking) {
            this.targetY += 8;
            if (this.targetY > enemies[0].baseY + 30) {
                this.attacking = false;
            }
        }

        if (this.effect.frame == 2 && this.attacking && this.effect.isFinished()) {
            this.effect.frame = 3;
        }

        if (this.effect.frame == 3 && this.attacking) {
            this.targetY += 8;
            if (this.targetY > enemies[0].baseY + 30) {
                this.attacking = false;
                this.state = 0;
                this.waitTimer = 0;
            }
        }

    }

    /**
     * Counts the stun down; a free state 0 shows as hit state 3 meanwhile, and state 0 returns
     * when the count reaches 0. updateAi calls it only for units on the ground or of kind 6.
     */
    private void updateStun() {
        if (this.stunTimer > 0) {
            --this.stunTimer;
            if (this.state == 0) {
                this.state = 3;
            }

            if (this.stunTimer == 0) {
                this.state = 0;
            }
        }

    }

    /**
     * Toggles the global shake offset between -1 and 0 for 7 ticks, then stops. Mode 0 waits until
     * the unit is back on its ground line (kind 10 excepted) before it starts counting.
     */
    private void updateShake() {
        if (this.shakeActive) {
            if (this.shakeMode == 0) {
                if (this.y == this.baseY || this.kind == 10) {
                    ++this.shakeTimer;
                    if (this.shakeTimer % 2 == 0) {
                        GameCanvas.shakeY = -1;
                    } else {
                        GameCanvas.shakeY = 0;
                    }

                    if (this.shakeTimer > 6) {
                        this.shakeTimer = 0;
                        this.shakeActive = false;
                    }
                }
            } else {
                ++this.shakeTimer;
                if (this.shakeTimer % 2 == 0) {
                    GameCanvas.shakeX = -1;
                } else {
                    GameCanvas.shakeX = 0;
                }

                if (this.shakeTimer > 6) {
                    this.shakeTimer = 0;
                    this.shakeActive = false;
                }
            }
        }

    }

    /**
     * Kinds 3 and up hang in the air for jumpLimit + 1 ticks, then fall 20 px per tick and land in
     * state 7 with a 6-tick stun. Kind 0 falls while jumping, or while in hit state 3 off the
     * ground. Landing snaps y to baseY.
     */
    private void applyGravity() {
        // Falls wait while a knockback script plays or a cast is past its first step (castFrame
        // not 0).
        if (!this.skillActive && this.kind > 2 && this.castFrame == 0 && this.y < this.baseY && this.jumpTimer++ > this.jumpLimit) {
            this.y += 20;
            this.state = 6;
            if (this.y >= this.baseY) {
                this.y = this.baseY;
                this.state = 7;
                this.stunTimer = 6;
            }
        }

        if (this.y >= this.baseY) {
            this.jumpTimer = 0;
        }

        if (this.jumping || this.kind == 0 && this.y < this.baseY && this.state == 3) {
            this.y += 20;
            if (this.y > this.baseY) {
                this.y = this.baseY;
                this.jumping = false;
                this.state = 0;
            }
        }

    }

    /**
     * Plays one tick of the knockback script named by skillId, then applies gravity unless frozen.
     * direction 0 pushes toward higher x and 1 toward lower x; updateAi passes 0 for kinds above 2
     * and 1 for kinds 0 to 2. Most scripts end by clearing skillActive, several with a vertical
     * shake and a 6-tick stun.
     */
    private void updateKnockback(int direction, TileMap map) {
        if (this.skillActive) {
            switch (this.skillId) {
                case 0:
                    // Script 0 lifts 18 px per tick: from the ground it rises five times to 90 px
                    // up, ends on the sixth tick, and gravity brings the unit down.
                    if (this.y > this.baseY - 80) {
                        this.y -= 18;
                        break;
                    }

                    this.skillActive = false;
                    break;
                case 1: {
                    int landOffset = 0;
                    if (this.kind == 6) {
                        landOffset = 44;
                    }

                    if (direction == 0) {
                        this.x += 16;
                    } else {
                        this.x -= 16;
                    }

                    // y may pass baseY by landOffset before snapping. From the ground, most
                    // units land on the first tick; kind 6 lands after two, at 30 and then 60
                    // past, over its 44.
                    this.y += 30;
                    if (this.y > this.baseY + landOffset) {
                        this.y = this.baseY;
                        this.skillId = 3;
                        this.shakeActive = true;
                        this.shakeMode = 0;
                    }

                    // Kinds 3 to 6 are held at 480 - width once a push brings them within 16 px of
                    // it.
                    if (this.kind > 2 && this.kind < 7 && this.x + 16 > 480 - this.getWidth()) {
                        this.x = 480 - this.getWidth();
                    }
                    break;
                }
                case 2:
                    // Script 2 slides 30 px per tick until the unit's screen position reaches the
                    // view edge in the push direction, then ends with a horizontal shake.
                    if (direction == 0 && this.x - map.scrollX >= GameCanvas.screenWidth - this.getWidth() || direction == 1 && this.x - map.scrollX <= 0) {
                        this.shakeActive = true;
                        this.shakeMode = 1;
                        this.skillActive = false;
                        break;
                    }

                    if (direction == 0) {
                        this.x += 30;
                        break;
                    }

                    this.x -= 30;
                    break;
                case 3:
                    // Script 3 bounces: odd ticks rise 15 px and move 3 px, even ticks drop 15 px
                    // and move 5 px, for 4 ticks, a net 16 px sideways and no height change, then
                    // a 6-tick stun.
                    ++this.animTick;
                    if (this.animTick % 2 == 1) {
                        this.y -= 15;
                        if (direction == 0) {
                            this.x += 3;
                        } else {
                            this.x -= 3;
                        }

                        this.state = 6;
                        GameCanvas.shakeY = -1;
                    } else {
                        GameCanvas.shakeY = 0;
                        this.y += 15;
                        if (direction == 0) {
                            this.x += 5;
                        } else {
                            this.x -= 5;
                        }

                        this.state = 7;
                    }

                    if (this.animTick > 3) {
                        this.animTick = 0;
                        this.skillActive = false;
                        this.shakeActive = true;
                        this.shakeMode = 0;
                        this.stunTimer = 6;
                    }
                    break;
                case 4:
                    // Script 4 lifts 16 px per tick to 80 px up and shakes at the top.
                    if (this.y > this.baseY - 80) {
                        this.y -= 16;
                        break;
                    }

                    this.skillActive = false;
                    this.shakeActive = true;
                    this.shakeMode = 0;
                    break;
                case 5:
                    // Script 5 dives 35 px toward higher x and 30 px down once, then climbs back 6
                    // px per tick in state 1: from baseY + 30 that is 5 climbing ticks.
                    if (this.y < this.baseY + 30 && this.animTick == 0) {
                        this.x += 35;
                        this.y += 30;
                        this.state = 3;
                        break;
                    }

                    this.animTick = 1;
                    this.state = 1;
                    this.y -= 6;
                    if (this.y <= this.baseY) {
                        this.y = this.baseY;
                        this.state = 0;
                        this.skillActive = false;
                        this.animTick = 0;
                    }
                    break;
                case 6:
                    // Script 6 hops 10 px up and 10 px toward higher x per tick to 30 px up, comes
                    // down 10 px per tick while moving 15 px toward lower x, then takes a 20 px
                    // step toward higher x, a net 5 px.
                    if (this.y > this.baseY - 30 && this.animTick == 0) {
                        this.y -= 10;
                        this.x += 10;
                        break;
                    }

                    this.animTick = 1;
                    if (this.y < this.baseY) {
                        this.y += 10;
                        this.x -= 15;
                        this.state = 4;
                        break;
                    }

                    this.state = 0;
                    this.x += 20;
                    this.skillActive = false;
                    this.animTick = 0;
                    break;
                case 7:
                    // Script 7 lasts 3 ticks, moving kinds above 2 by 5 px toward higher x on
                    // each.
                    if (this.kind > 2) {
                        this.x += 5;
                    }

                    if (this.animTick++ > 1) {
                        this.skillActive = false;
                        this.animTick = 0;
                    }
                    break;
                case 8:
                    // Script 8 pushes 40 px toward lower x per tick for 3 ticks, 120 px in all.
                    this.state = 2;
                    this.x -= 40;
                    if (this.animTick++ > 1) {
                        this.skillActive = false;
                        this.animTick = 0;
                        this.state = 0;
                    }
                    break;
                case 9:
                    // Script 9 rises 30 px per tick in state 30 until at least 80 px above baseY,
                    // then falls 30 px per tick in state 29, snaps to baseY and ends with a stun
                    // and shake.
                    if (this.animTick == 0 && this.y > this.baseY - 80) {
                        this.y -= 30;
                        this.state = 30;
                    } else {
                        this.animTick = 1;
                    }

                    if (this.animTick == 1) {
                        this.state = 29;
                        if (this.y < this.baseY) {
                            this.y += 30;
                            if (this.y >= this.baseY) {
                                this.y = this.baseY;
                            }
                        }

                        if (this.y == this.baseY) {
                            this.stunTimer = 6;
                            this.skillActive = false;
                            this.shakeActive = true;
                            this.shakeMode = 0;
                            this.animTick = 0;
                        }
                    }
                    break;
                case 10:
                    // Only kinds 0 to 2 are thrown: 20 px back and 40 px up per tick until y
                    // is below 20.
                    if (this.kind < 3) {
                        this.x -= 20;
                        this.y -= 40;
                        this.state = 3;
                        if (this.y < 20) {
                            this.skillActive = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if (!this.frozen) {
            this.applyGravity();
        }

    }

    /**
     * Turns a fresh hit into a knockback script from who hit and how, once per damage event, since
     * pendingSkill is cleared when a script is chosen. Kind 0's states map as 6 to script 5 (kind
     * 6 victims only), 8 to 7, 10 and 32 to 2, 11, 15 and 20 to 0, 12 to 1, and 14 to 4 (0 for
     * kind 6); kind 8's heavy swing past its aggroLimit gives 2, and kind 11's blast gives 10.
     */
    private void reactToHit(CombatUnit attacker) {
        if (this.pendingSkill) {
            outer:
            switch (attacker.kind) {
                case 0:
                    switch (attacker.state) {
                        case 6:
                            if (this.kind == 6) {
                                this.skillActive = true;
                                this.skillId = 5;
                            }
                            break;
                        case 8:
                            // State 8 waits until this unit's own frameIndex passes 1; until then
                            // pendingSkill stays set and the check repeats on the next tick of
                            // contact.
                            if (this.frameIndex > 1) {
                                this.skillActive = true;
                                this.skillId = 7;
                                break;
                            }
                            return;
                        case 10:
                        case 32:
                            this.skillActive = true;
                            this.skillId = 2;
                            break;
                        case 11:
                        case 15:
                        case 20:
                            this.skillActive = true;
                            this.skillId = 0;
                            if (this.kind > 2) {
                                this.state = 6;
                            }

                            this.pendingSkill = false;
                            break outer;
                        case 12:
                            this.skillActive = true;
                            this.skillId = 1;
                            if (this.kind > 2) {
                                this.state = 7;
                            }

                            this.pendingSkill = false;
                            break outer;
                        case 14:
                            this.skillActive = true;
                            if (this.kind == 6) {
                                this.skillId = 0;
                            } else {
                                this.skillId = 4;
                            }

                            if (this.kind > 2) {
                                this.state = 6;
                            }

                            this.pendingSkill = false;
                            break outer;
                        // Unlisted states leave pendingSkill set, so a later state of the same
                        // contact can still pick a script.
                        default:
                            return;
                    }

                    this.pendingSkill = false;
                    return;
                case 8:
                    switch (attacker.state) {
                        case 4:
                            if (attacker.frameIndex > 2 && attacker.aggro > attacker.aggroLimit) {
                                this.skillActive = true;
                                this.skillId = 2;
                                this.pendingSkill = false;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 11:
                    if (attacker.effect.frame == 1) {
                        this.skillActive = true;
                        this.skillId = 10;
                        this.pendingSkill = false;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Lets certain attacks land whatever the hit boxes: kind 4 on frame 5 of state 8 hits the unit
     * whose kind equals its targetIndex, and kind 1 on frame 1 of states 6, 7 or 9 hits the unit
     * whose side equals its targetIndex.
     */
    private boolean isHitBySkill(CombatUnit attacker) {
        if (attacker.kind == 4 && attacker.state == 8 && attacker.frameIndex == 5 && this.kind == attacker.targetIndex || attacker.kind == 1 && attacker.state == 6 && attacker.frameIndex == 1 && this.side == attacker.targetIndex
                || attacker.kind == 1 && attacker.state == 7 && attacker.frameIndex == 1 && this.side == attacker.targetIndex
                || attacker.kind == 1 && attacker.state == 9 && attacker.frameIndex == 1 && this.side == attacker.targetIndex) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first enemy, in array order, that is alive, in a state other than 0 and 17, and
     * either overlaps this unit's box 2 with its box 1 or lands through isHitBySkill; its box 1
     * must be wider than 5 px except for kinds 1 and 4. Returns -1 when none qualifies.
     */
    private byte findTargetIndex(CombatUnit[] enemies) {
        for (byte index = 0; index < enemies.length; ++index) {
            if (enemies[index] != null && !enemies[index].dead && enemies[index].hp > 0 && (enemies[index].getBoxWidth(1) > 5 || enemies[index].kind == 4 || enemies[index].kind == 1)
                    && enemies[index].state != 0 && enemies[index].state != 17 && (intersects(this.getBoxX(2), this.getBoxY(2), this.getBoxWidth(2), this.getBoxHeight(2), enemies[index].getBoxX(1), enemies[index].getBoxY(1),
                    enemies[index].getBoxWidth(1), enemies[index].getBoxHeight(1)) || this.isHitBySkill(enemies[index]))) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Returns the first living enemy whose effect is on an active frame and whose effect box 1
     * overlaps this unit's box 2, or -1.
     */
    private byte findEffectHitIndex(CombatUnit[] enemies) {
        for (byte index = 0; index < enemies.length; ++index) {
            if (enemies[index] != null && !enemies[index].dead && enemies[index].hp > 0 && enemies[index].attacking && enemies[index].effect != null && enemies[index].effect.getActiveFrame() > 0
                    && enemies[index].effect.getBoxWidth(1) > 5
                    && intersects(this.getBoxX(2), this.getBoxY(2), this.getBoxWidth(2), this.getBoxHeight(2), enemies[index].effect.getBoxX(1), enemies[index].effect.getBoxY(1), enemies[index].effect.getBoxWidth(1), enemies[index].effect.getBoxHeight(1))) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Raises the number 2 px per draw and clears healing on the eleventh draw, when healOffset
     * reaches 22.
     */
    private void drawHealPopup(Graphics graphics, Image digits, TileMap map) {
        this.healOffset += 2;
        this.drawNumber(graphics, digits, this.healAmount, this.x - map.scrollX, this.y - this.healOffset, 10);
        if (this.healOffset > 20) {
            this.healOffset = 0;
            this.healing = false;
        }

    }

    /**
     * Draws each active popup and advances it. Normal numbers drift sideways by their rise, toward
     * lower x for kinds 0 to 2 and toward higher x for the rest, while critical ones rise straight
     * up; y rises half as fast. Each draw adds 4 to 8 px, and a slot is freed on the draw after
     * its rise reaches 30.
     */
    private void drawPopups(Graphics graphics, Image[] numberImages, TileMap map) {
        for (byte index = 0; index < this.popups.length; ++index) {
            if (this.popups[index][0] != 0) {
                int direction = 1;
                if (this.kind > 2) {
                    direction = -1;
                }

                if (this.popups[index][0] == 2) {
                    direction = 0;
                }

                int imageIndex = 0;
                // critical hits flash the screen while they rise
                if (this.popups[index][0] == 2 && this.popups[index][1] < 15) {
                    imageIndex = 1;
                    if (GameCanvas.shakeX == 0) {
                        GameCanvas.shakeX = 1;
                    } else {
                        GameCanvas.shakeX = 0;
                    }
                } else if (GameCanvas.shakeX != 0 && this.popups[index][0] == 2) {
                    // Once a critical has risen 15 px it switches back to image 0 and resets
                    // shakeX to 0.
                    GameCanvas.shakeX = 0;
                }

                this.drawNumber(graphics, numberImages[imageIndex], this.popupX[index], this.x - direction * this.popups[index][1] - map.scrollX, this.y - this.popups[index][1] / 2, 10);
                if (this.popups[index][1] < 30) {
                    this.popups[index][1] += 4 + this.randomInRange(0, 4);
                } else {
                    this.popups[index][1] = 0;
                    this.popups[index][0] = 0;
                }
            }
        }

    }

    /**
     * Returns the first free slot or -1; with all ten in use, new hits still deal damage but show
     * no number.
     */
    private byte findFreePopup() {
        for (byte index = 0; index < this.popups.length; ++index) {
            if (this.popups[index][0] == 0) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Applies at most one damage roll per tick. engaged is set only on frame 1 (frameIndex == 1)
     * of an enemy attack state other than 0, 1 and 3, or while an enemy effect touches this unit.
     * It is cleared once damage is taken, so a swing whose box overlaps for many frames still hits
     * only once.
     */
    private void updateAi(CombatUnit[] enemies, Enemy hitEffect, CombatUnit[] allies, TileMap map) {
        // Marks that an attack is under way: any living enemy on frame 1 of a state other than 0,
        // 1 and 3, or any attacking enemy whose effect touches this unit.
        for (byte index = 0; index < enemies.length; ++index) {
            if (enemies[index] != null && !enemies[index].dead && enemies[index].hp > 0 && (enemies[index].frameIndex == 1 && enemies[index].state != 0 && enemies[index].state != 1
                    && enemies[index].state != 3 || enemies[index].attacking && enemies[index].effect != null && this.findEffectHitIndex(enemies) != -1)) {
                this.engaged = true;
            }
        }

        byte hitIndex;
        if ((hitIndex = this.findTargetIndex(enemies)) != -1 || this.findEffectHitIndex(enemies) != -1) {
            if (this.engaged) {
                byte sourceIndex = 0;
                if (hitIndex != -1) {
                    sourceIndex = hitIndex;
                }

                // An effect hit takes priority over a melee one as the damage source.
                if (this.findEffectHitIndex(enemies) != -1) {
                    sourceIndex = this.findEffectHitIndex(enemies);
                }

                // Damage and critical roll are drawn once; calcDamage has no randomness, so each
                // of its calls below returns the amount taken from hp here.
                this.damage = this.randomInRange(this.getDamageRange(enemies[sourceIndex])[0], this.getDamageRange(enemies[sourceIndex])[1]);
                this.damageRoll = (byte) this.randomInRange(1, 100);
                this.hp -= this.calcDamage(this.damage, this.damageRoll, enemies[sourceIndex]);
                // For kinds above 2, a nonzero hit sets GameCanvas.hintTimer to 30 unless it is
                // already 28 or more.
                if (this.kind > 2 && GameCanvas.hintTimer < 28 && this.calcDamage(this.damage, this.damageRoll, enemies[sourceIndex]) != 0) {
                    GameCanvas.hintTimer = 30;
                }

                // A hit resets the hang timer, so repeated hits keep an airborne unit up.
                this.jumpTimer = 0;
                this.jumpLimit = 4;
                // popupX is written first; findFreePopup then still returns the same slot, because
                // a slot only counts as used once popups[i][0] is set just below.
                if (this.findFreePopup() != -1) {
                    this.popupX[this.findFreePopup()] = this.calcDamage(this.damage, this.damageRoll, enemies[sourceIndex]);
                }

                if (this.findFreePopup() != -1) {
                    if (canTrigger(this.damageRoll, enemies[sourceIndex])) {
                        this.popups[this.findFreePopup()][0] = 2;
                    } else {
                        this.popups[this.findFreePopup()][0] = 1;
                    }
                }

                // An airborne unit hit by kind 0 slides away at once (script 2) unless kind 0 is
                // casting, which instead lengthens its hang time to 6 ticks.
                if (this.y < this.baseY && hitIndex != -1 && enemies[hitIndex].kind == 0) {
                    if (!enemies[hitIndex].casting) {
                        this.skillActive = true;
                        this.skillId = 2;
                        this.pendingSkill = false;
                    } else {
                        this.jumpLimit = 6;
                    }
                }

                this.engaged = false;
                this.hasEffect2 = true;
                this.pendingSkill = true;
                // Kinds below 8 show hit state 3, or 6 in the air; a casting unit on the ground
                // keeps its cast state.
                if (this.kind < 8) {
                    if (!this.casting) {
                        this.state = 3;
                    }

                    if (this.y != this.baseY) {
                        this.state = 6;
                    }
                }

                // When kind 0 strikes a unit above kind 2, the hit effect's frame follows kind 0's
                // state: 0 for states 6, 9, 13 and 16; 1 for 7, 10, 11, 12 and 14; 2 for 8.
                if (hitIndex != -1 && this.kind > 2 && enemies[hitIndex].kind == 0) {
                    this.hasEffect = true;
                    if (hitEffect != null) {
                        switch (enemies[this.findTargetIndex(enemies)].state) {
                            case 6:
                            case 9:
                            case 13:
                            case 16:
                                hitEffect.frame = 0;
                                break;
                            case 7:
                            case 10:
                            case 11:
                            case 12:
                            case 14:
                                hitEffect.frame = 1;
                                break;
                            case 8:
                                hitEffect.frame = 2;
                        }
                    }
                }
            }

            // These run on every tick of contact, not only the damaging one: the stun renews to 4
            // and the unit jitters by 1 px unless frozen.
            if (this.kind < 8) {
                this.stunTimer = 4;
            }

            ++this.tick;
            if (this.tick > 9) {
                this.tick = 0;
            }

            if (!this.frozen) {
                if (this.tick % 2 == 0) {
                    ++this.x;
                } else {
                    --this.x;
                }
            }
        }

        // reactToHit also runs on each tick of contact; pendingSkill lets only the first
        // qualifying attacker state take effect.
        if (hitIndex != -1 && this.kind < 8) {
            this.reactToHit(enemies[hitIndex]);
        } else if (this.findEffectHitIndex(enemies) != -1 && enemies[0].kind == 11 && enemies[0].effect.frame == 1) {
            this.reactToHit(enemies[0]);
        }

        if (this.y == this.baseY || this.kind == 6) {
            this.updateStun();
        }

        if (this.kind > 2) {
            this.updateKnockback(0, map);
        } else {
            this.updateKnockback(1, map);
        }

        this.updateShake();
        // Keeps units other than kinds 9 and 10 inside the map, taking its width as cols * 16 px:
        // the sprite's centre stays at or before that edge.
        if (this.kind != 9 && this.kind != 10 && this.x + this.getWidth() / 2 > map.cols * 16) {
            this.x = map.cols * 16 - this.getWidth() / 2;
        }

    }

    /**
     * True when a same-kind unit overlaps this unit's box 2 (shifted by offset) and stands at a
     * lower x; kinds 0 to 2 always get false.
     */
    private boolean hasAllyInFront(CombatUnit[] allies, int offset) {
        for (byte index = 0; index < allies.length; ++index) {
            if (this.kind > 2 && allies[index].getBoxWidth(2) > 5 && intersects(this.getBoxX(2), this.getBoxY(2), this.getBoxWidth(2), this.getBoxHeight(2), allies[index].getBoxX(2) + offset, allies[index].getBoxY(2), allies[index].getBoxWidth(2), allies[index].getBoxHeight(2)) && this.x > allies[index].x && this.kind == allies[index].kind) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first living unit with box 2 wider than 5 px that is in range. Range 0 means its
     * box 2 overlaps this unit's box 2; otherwise only one bound is tested, its x plus box 2 width
     * above x - range for kinds above 2, or its x below x + range + box width for kinds 0 to 2, so
     * units on the far side also count. Example: kind 5 at x 200, range 40, and a unit at x 150
     * with box width 20 reaches 170, above 160.
     */
    private byte findTargetInRange(CombatUnit[] units, int range) {
        for (byte index = 0; index < units.length; ++index) {
            if (units[index] != null && !units[index].dead && units[index].hp > 0) {
                if (range == 0) {
                    if (units[index].getBoxWidth(2) > 5 && intersects(this.getBoxX(2), this.getBoxY(2), this.getBoxWidth(2), this.getBoxHeight(2), units[index].getBoxX(2) + range, units[index].getBoxY(2), units[index].getBoxWidth(2), units[index].getBoxHeight(2))) {
                        return index;
                    }
                } else if (units[index].getBoxWidth(2) > 5 && (this.kind > 2 && units[index].x + units[index].getBoxWidth(2) > this.x - range || this.kind <= 2 && units[index].x < this.x + range + this.getBoxWidth(2))) {
                    return index;
                }
            }
        }

        return -1;
    }

    /**
     * Counts units passing the same non-zero range test as findTargetInRange.
     */
    private byte countTargets(CombatUnit[] units, int range) {
        byte count = 0;

        for (byte index = 0; index < units.length; ++index) {
            if (units[index] != null && !units[index].dead && units[index].hp > 0 && units[index].getBoxWidth(2) > 5 && (this.kind > 2 && units[index].x + units[index].getBoxWidth(2) > this.x - range || this.kind <= 2 && units[index].x < this.x + range + this.getBoxWidth(2))) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns array indexes ordered by x: ascending for kinds 0 to 2, descending for the
     * others. Dead units are included. Null entries keep position 0 and index 0. Callers that skip
     * a leader read entry 1, so the array needs at least two units.
     */
    private byte[] sortByPosition(CombatUnit[] units) {
        int count = 0;
        int[] positions = new int[units.length];
        byte[] order = new byte[units.length];

        for (byte index = 0; index < units.length; ++index) {
            if (units[index] != null) {
                positions[index] = units[index].x;
                order[index] = index;
            }
        }

        // For each position, every later entry is compared with it and swapped in when out of
        // order, so that position ends with the smallest remaining x for kinds 0 to 2 and the
        // largest for the others.
        for (byte first = 0; first < units.length - 1; ++first) {
            for (byte other = first; other < units.length - 1; ++other) {
                if (units[first] != null && (this.kind < 3 && positions[first] > positions[other + 1] || this.kind > 2 && positions[first] < positions[other + 1])) {
                    int swapPosition = positions[other + 1];
                    positions[other + 1] = positions[first];
                    positions[first] = swapPosition;
                    byte swapIndex = order[other + 1];
                    order[other + 1] = order[first];
                    order[first] = swapIndex;
                }
            }
        }

        return order;
    }

    /**
     * Returns the index of the living unit with the largest x for kinds above 2, or the smallest
     * for kinds 0 to 2. units[0] is the starting pick and is returned when no living unit beats
     * its x, even if it is dead, so units[0] must not be null.
     */
    private byte findFrontmost(CombatUnit[] units) {
        if (units != null) {
            int frontX = units[0].x;
            byte frontIndex = 0;

            for (byte index = 0; index < units.length; ++index) {
                if (units[index] != null && !units[index].dead && units[index].hp > 0 && (this.kind > 2 && units[index].x > frontX || this.kind <= 2 && units[index].x < frontX)) {
                    frontX = units[index].x;
                    frontIndex = index;
                }
            }

            return frontIndex;
        } else {
            return 0;
        }
    }

    /**
     * Movement for kind 0, read from its current state. Walking and dash states move x and set
     * map.pendingMove, which the moveByDirection call at the end receives along with the step
     * moveStep + moveOffset; states above 2 clear pendingMove first.
     */
    private void updateByState(CombatUnit[] enemies, TileMap map) {
        if (this.state > 2) {
            map.pendingMove = 0;
        }

        switch (this.state) {
            case 0:
                map.pendingMove = 0;
                break;
            case 1:
                this.moveOffset = 0;
                // Walks forward while touching no one and behind the frontmost enemy, or in any
                // case when that enemy is kind 9 or 10. Past the middle of the view pendingMove is
                // also set to 40.
                if (this.findTargetInRange(enemies, 0) == -1 && this.x < enemies[this.findFrontmost(enemies)].x || enemies[this.findFrontmost(enemies)].kind == 9 || enemies[this.findFrontmost(enemies)].kind == 10) {
                    if (this.x + this.getWidth() / 2 - map.scrollX < GameCanvas.screenWidth / 2) {
                        this.x += this.moveStep + this.moveOffset;
                    } else {
                        this.x += this.moveStep + this.moveOffset;
                        map.pendingMove = 40;
                    }
                } else {
                    map.pendingMove = 0;
                }
                break;
            case 2:
                // Backing up uses moveOffset 6, stops within one step of x 0, and sets pendingMove
                // to 30 once the unit is left of the middle of the view.
                this.moveOffset = 6;
                if (this.x > 0 + this.moveStep + this.moveOffset) {
                    if (this.x + this.getWidth() / 2 - map.scrollX >= GameCanvas.screenWidth / 2) {
                        this.x -= this.moveStep + this.moveOffset;
                    } else {
                        this.x -= this.moveStep + this.moveOffset;
                        map.pendingMove = 30;
                    }
                }
                break;
            case 8:
                ++this.x;
                break;
            case 11:
                // State 11 rises 35 px per tick up to 70 px above the ground, moving 10 px toward
                // higher x on each such tick while its right edge, less 6 px, is past the
                // frontmost enemy's x.
                if (this.y > this.baseY - 70) {
                    this.y -= 35;
                    if (this.x + this.getWidth() - 6 > enemies[this.findFrontmost(enemies)].x) {
                        this.x += 10;
                    }
                }
                break;
            case 15:
                if (this.y > this.baseY - 70) {
                    this.y -= 35;
                }
                break;
            case 20:
                this.y -= 15;
                break;
            case 22:
                // Dash states 22 and 35 move 40 or 30 px per tick until the right edge, less 12 or
                // 6 px, passes the frontmost enemy, then jump to the animation's last frame to end
                // it.
                if (this.x + this.getWidth() - 12 > enemies[this.findFrontmost(enemies)].x) {
                    this.frameIndex = this.getFrameCount() - 1;
                } else {
                    this.x += 40;
                    map.pendingMove = 40;
                    this.moveOffset = (byte) (40 - this.moveStep);
                }
                break;
            case 34:
                // State 34 ends by placing the unit 30 px toward lower x from the frontmost enemy,
                // on the ground, and centring the view on it, clamped to 0 to cols * tileSize -
                // screenWidth: 60 columns of 16 px and a 240 px screen give 0 to 720.
                if (this.isAtEnd()) {
                    this.x = enemies[this.findFrontmost(enemies)].x - 30;
                    this.y = this.baseY;
                    map.scrollX = this.x - GameCanvas.screenWidth / 2;
                    if (map.scrollX > map.cols * map.tileSize - GameCanvas.screenWidth) {
                        map.scrollX = map.cols * map.tileSize - GameCanvas.screenWidth;
                    }

                    if (map.scrollX < 0) {
                        map.scrollX = 0;
                    }
                }
                break;
            case 35:
                if (this.x + this.getWidth() - 6 > enemies[this.findFrontmost(enemies)].x) {
                    this.frameIndex = this.getFrameCount() - 1;
                } else {
                    this.x += 30;
                    map.pendingMove = 40;
                    this.moveOffset = (byte) (30 - this.moveStep);
                }
        }

        map.moveByDirection(this.moveStep + this.moveOffset, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
    }

    /**
     * Starts each party kind's special state: 24 for kind 0, 11 for kind 2, and for kind 1 state
     * 13, followed by 14 only in a call made while 13 is on its last frame.
     */
    public final void setActionState() {
        switch (this.kind) {
            case 0:
                this.state = 24;
                break;
            case 1:
                if (this.state != 13 && this.state != 14) {
                    this.state = 13;
                }

                if (this.state == 13 && this.isAtEnd()) {
                    this.state = 14;
                }
                break;
            case 2:
                this.state = 11;
        }

    }

    /**
     * Kinds 0 to 2 play state 4, then hold 5. Others show state 7 for 5 ticks, then lie in state
     * 5. From tick 7 they can be collected by each overlapping opposing unit, which gains 2 mp.
     * After 30 ticks they are removed anyway, by setting dead and x 500.
     */
    private void updateDeath(CombatUnit[] enemies) {
        if (this.kind < 3) {
            if (this.isDefeated()) {
                if (this.state != 4 && this.state != 5) {
                    this.state = 4;
                }

                if (this.state == 4 && this.isAtEnd()) {
                    this.state = 5;
                }
            }
        } else if (this.isDefeated()) {
            if (this.state == 5) {
                this.y = this.baseY;
            }

            if (this.state != 7 && this.state != 5) {
                this.state = 7;
            }

            if (this.state == 7) {
                ++this.deathTimer;
            }

            if (this.state == 7 && this.deathTimer > 4) {
                this.state = 5;
                this.deathTimer = 0;
            }

            if (this.state == 5) {
                ++this.deathTimer;
                if (this.deathTimer > 6) {
                    for (byte index = 0; index < enemies.length; ++index) {
                        // Each overlapping opposing unit, tested against box 2 shifted 6 px toward
                        // lower x, gains 2 mp and removes the body; when several overlap, each
                        // gains 2.
                        if (enemies[index] != null && intersects(this.getBoxX(2) - 6, this.getBoxY(2), this.getBoxWidth(2), this.getBoxHeight(2), enemies[index].getBoxX(2), enemies[index].getBoxY(2), enemies[index].getBoxWidth(2), enemies[index].getBoxHeight(2))) {
                            enemies[index].mp += 2;
                            this.dead = true;
                            this.x = 500;
                        }
                    }
                }

                if (this.deathTimer > 30) {
                    this.x = 500;
                    this.dead = true;
                }
            }
        }

    }

    /**
     * base to the power exponent for exponent 1 and up. For 0 or less it returns exponent itself,
     * so power(10, 0) is 0, and drawNumber relies on that to send the last digit to its value % 10
     * branch.
     */
    private static int power(int base, int exponent) {
        int result = base;
        if (exponent > 0) {
            for (byte step = 1; step < exponent; ++step) {
                result *= base;
            }

            return result;
        } else {
            return exponent;
        }
    }

    /**
     * Cell width (image width / columns) times the number of characters: a 130 px strip in 13
     * columns and the value 245 give 30 px.
     */
    private static int textWidth(Image digits, int value, int columns) {
        String text = (new StringBuffer()).append(value).toString();
        return digits.getWidth() / columns * text.length();
    }

    /**
     * Draws value from a strip of digit cells: each digit is clipped to its own cell and the strip
     * shifted left by digit times cell width. Example: 345 with 10 px cells; the first digit is
     * 345 / 100 % 10 = 3, so the strip is drawn 30 px left of the cell. The clip is reset to the
     * full screen at the end, replacing any clip set before.
     */
    private void drawNumber(Graphics graphics, Image digits, int value, int x, int y, int columns) {
        String text = (new StringBuffer()).append(value).toString();

        for (byte index = 0; index < text.length(); ++index) {
            if (power(10, text.length() - index - 1) != 0) {
                graphics.setClip(x + index * digits.getWidth() / columns, y, digits.getWidth() / columns, digits.getHeight());
                if (power(10, text.length() - index - 1) != 0) {
                    graphics.drawImage(digits, x + index * digits.getWidth() / columns - value / power(10, text.length() - index - 1) % 10 * digits.getWidth() / columns, y, 0);
                }
            } else {
                graphics.setClip(x + index * digits.getWidth() / columns, y, digits.getWidth() / columns, digits.getHeight());
                graphics.drawImage(digits, x + index * digits.getWidth() / columns - value % 10 * digits.getWidth() / columns, y, 0);
            }
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Shows one width by height cell of a grid strip: frame % columns picks the column and frame /
     * columns the row, with columns = image width / width. The bar and score readouts use cell 10
     * of a 7 by 10 grid between their two numbers.
     */
    private static void drawClippedImage(Graphics graphics, Image image, int frame, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - frame % (image.getWidth() / width) * width, y - frame / (image.getWidth() / width) * height, 0);
    }

    /**
     * Clamps hp, then draws either a red bar or hp, cell 10 and maxHp in digits. Bar example: hp
     * 120 of 200 in a 50 px bar fills 30 px.
     */
    public final void drawHpBar(Graphics graphics, int x, int y, Image digits, int width, boolean showNumbers) {
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

        if (this.hp < 0) {
            this.hp = 0;
        }

        if (!showNumbers) {
            graphics.setColor(255, 0, 0);
            if (this.maxHp != 0) {
                graphics.fillRect(x, y + 2, (this.hp * width) / this.maxHp, 4);
            }

            // hpRegen is added to hp at most once per 67 bar draws, and only while alive and
            // not in state 0. The timer only advances when the bar is drawn without numbers.
            if (this.hp > 0 && this.hpBarTimer++ > 65 && this.state != 0) {
                this.hp += this.hpRegen;
                this.hpBarTimer = 0;
            }
        } else {
            this.drawNumber(graphics, digits, this.hp, x, y - 4, 13);
            drawClippedImage(graphics, digits, 10, x + textWidth(digits, this.hp, 13), y - 4, 7, 10);
            this.drawNumber(graphics, digits, this.maxHp, x + textWidth(digits, this.hp, 13) + digits.getWidth() / 13, y - 4, 13);
        }

    }

    public final void drawMpBar(Graphics graphics, int x, int y, Image digits, int width, boolean showNumbers) {
        // mp is clamped here, the same way drawHpBar clamps hp.
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }

        if (this.mp < 0) {
            this.mp = 0;
        }

        if (!showNumbers) {
            graphics.setColor(110, 110, 255);
            if (this.maxMp != 0) {
                // Same fill rule as the hp bar: mp 9 of 18 in a 40 px bar fills 20 px.
                graphics.fillRect(x, y + 2, (this.mp * width) / this.maxMp, 4);
            }

            // mp is regained by mpRegen on the same 67-draw timer as the hp regain.
            if (this.hp > 0 && this.mpBarTimer++ > 65 && this.state != 0) {
                this.mp += this.mpRegen;
                this.mpBarTimer = 0;
            }
        } else {
            this.drawNumber(graphics, digits, this.mp, x, y - 3, 13);
            drawClippedImage(graphics, digits, 10, x + textWidth(digits, this.mp, 13), y - 3, 7, 10);
            this.drawNumber(graphics, digits, this.maxMp, x + textWidth(digits, this.mp, 13) + digits.getWidth() / 13, y - 3, 13);
        }

    }

    /**
     * Shows progress within the current level as earned over needed. Example: level 2 with 20
     * experience shows 20 - 10 = 10 over 35 - 10 = 25. Draws nothing while GameCanvas.checkKey7()
     * returns true.
     */
    public final void drawScore(Graphics graphics, int x, int y, Image digits) {
        if (GameCanvas.checkKey7()) {
            return;
        }

        if (this.level > 1) {
            this.drawNumber(graphics, digits, this.experience - experienceForLevel(this.level - 1), x, y - 3, 13);
            drawClippedImage(graphics, digits, 10, x + textWidth(digits, this.experience - experienceForLevel(this.level - 1), 13), y - 3, 7, 10);
            this.drawNumber(graphics, digits, experienceForLevel(this.level) - experienceForLevel(this.level - 1), x + textWidth(digits, this.experience - experienceForLevel(this.level - 1), 13) + digits.getWidth() / 13, y - 3, 13);
        } else {
            this.drawNumber(graphics, digits, this.experience, x, y - 3, 13);
            drawClippedImage(graphics, digits, 10, x + textWidth(digits, this.experience, 13), y - 3, 7, 10);
            this.drawNumber(graphics, digits, experienceForLevel(this.level), x + textWidth(digits, this.experience, 13) + digits.getWidth() / 13, y - 3, 13);
        }

    }

    /**
     * roll is drawn in 1 to 100, so criticalChance is in percent.
     */
    private static boolean canTrigger(int roll, CombatUnit attacker) {
        // criticalChance 1 crits only on a roll of 1, and 0 never does.
        if (roll <= attacker.criticalChance) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The attacker's attack counts against this unit's defence at half weight.
     * Example: attack 16 against defence 8 leaves 12, so damage rolls 7 to 12. A unit that is
     * casting or attacking gets no defence and takes 1 to 16. When attack does not exceed half the
     * defence, damage is 2 to 10.
     */
    private int[] getDamageRange(CombatUnit attacker) {
        int[] range = new int[2];
        range[1] = 1;
        if (attacker.attack > this.defence / 2) {
            if (!this.casting && !this.attacking) {
                range[0] = ((attacker.attack - this.defence / 2) * 6) / 10;
                range[1] = attacker.attack - this.defence / 2;
            } else {
                range[0] = attacker.attack / 10;
                range[1] = attacker.attack;
            }
        } else {
            range[0] = 2;
            range[1] = 10;
        }

        return range;
    }

    /**
     * A critical ignores the rolled damage and the defender's defence and deals 2.2 times attack
     * rounded down: attack 16 gives 32 + 3 = 35.
     */
    private int calcDamage(int baseDamage, int roll, CombatUnit attacker) {
        boolean critical = canTrigger(roll, attacker);
        if (!critical) {
            return baseDamage;
        } else {
            return attacker.attack * 2 + (attacker.attack * 2) / 10;
        }
    }

    /**
     * hp at or below 0 counts as defeated, unless GameCanvas.checkKey14() returns true, which
     * makes this always return false.
     */
    private boolean isDefeated() {
        if (GameCanvas.checkKey14()) {
            return false;
        }

        if (this.hp <= 0) {
            return true;
        }

        return false;
    }

    /**
     * Inclusive on both ends: randomInRange(0, 3) yields 0 to 3, since the remainder lies within
     * -3 to 3 and Math.abs folds it. Returns 0 while GameCanvas.checkKey7() returns true.
     */
    private int randomInRange(int min, int max) {
        if (GameCanvas.checkKey7()) {
            return 0;
        } else {
            return Math.abs(this.random.nextInt() % (max + 1 - min)) + min;
        }
    }

    /**
     * Order: maxHp (hp is filled to it), attack, defence, criticalChance, experience, cooldown.
     * Needs at least six entries.
     */
    public final void setStats(int[] stats) {
        this.maxHp = stats[0];
        this.hp = stats[0];
        this.attack = stats[1];
        this.defence = stats[2];
        this.criticalChance = stats[3];
        this.experience = stats[4];
        this.cooldown = stats[5];
    }

    /**
     * Subtracts both buff amounts from attack and defence and zeroes the buffs and their timers.
     */
    public final void clearBuffs() {
        this.attackBuffTimer = 0;
        this.attack -= this.attackBuff;
        this.attackBuff = 0;
        this.defenceBuffTimer = 0;
        this.defence -= this.defenceBuff;
        this.defenceBuff = 0;
    }

    /**
     * Times the two buffs: each is added to attack or defence on its first tick and taken back
     * after 120 ticks. Runs only for kinds 0 to 2 and not while frozen.
     */
    private void tickBuffs() {
        if (this.attackBuff != 0) {
            ++this.attackBuffTimer;
            // The buff is added once, on the first tick, and taken back on tick 121, so it lasts
            // 120 ticks.
            if (this.attackBuffTimer == 1) {
                this.attack += this.attackBuff;
            }

            if (this.attackBuffTimer > 120) {
                this.attackBuffTimer = 0;
                this.attack -= this.attackBuff;
                this.attackBuff = 0;
            }
        }

        if (this.defenceBuff != 0) {
            ++this.defenceBuffTimer;
            if (this.defenceBuffTimer == 1) {
                this.defence += this.defenceBuff;
            }

            if (this.defenceBuffTimer > 120) {
                this.defenceBuffTimer = 0;
                this.defence -= this.defenceBuff;
                this.defenceBuff = 0;
            }
        }

    }

    /**
     * Example, fresh kind 0: attack = 15 + 10 / 10 = 16 and criticalChance = 1. Kind 2 takes attack
     * from reach instead: 15 + 10 / 10 = 16. Other kinds are left unchanged.
     */
    private void updateDerivedStats() {
        if (this.kind == 0) {
            this.attack = this.baseWidth + this.growth / 10;
            this.defence = this.baseHeight;
            this.criticalChance = this.growth / 10;
        } else if (this.kind == 1) {
            this.attack = this.baseWidth + this.growth / 6;
            this.defence = this.baseHeight;
            this.criticalChance = this.growth / 8;
        } else if (this.kind == 2) {
            this.attack = this.reach + this.baseWidth / 10;
            this.defence = this.baseHeight;
            this.criticalChance = this.reach / 10;
        }

    }

    /**
     * Starting stats for kinds 0 to 2. Kind 1 example: attack 12 + 15 / 6 = 14 and criticalChance
     * 15 / 8 = 1. Item totals are not added here.
     */
    private void initBaseStats() {
        if (this.kind == 0) {
            this.baseWidth = 15;
            this.baseHeight = 8;
            this.reach = 10;
            this.growth = 10;
            this.attack = this.baseWidth + this.growth / 10;
            this.defence = this.baseHeight;
            this.maxHp = 200;
            this.hp = 200;
            this.maxMp = 10;
            this.mp = 10;
            this.experience = 0;
            this.criticalChance = this.growth / 10;
        } else if (this.kind == 1) {
            this.baseWidth = 12;
            this.baseHeight = 5;
            this.reach = 10;
            this.growth = 15;
            this.attack = this.baseWidth + this.growth / 6;
            this.defence = this.baseHeight;
            this.maxHp = 160;
            this.hp = 160;
            this.maxMp = 12;
            this.mp = 12;
            this.experience = 0;
            this.criticalChance = this.growth / 8;
        } else if (this.kind == 2) {
            this.baseWidth = 10;
            this.baseHeight = 3;
            this.reach = 15;
            this.growth = 10;
            this.attack = this.reach + this.baseWidth / 10;
            this.defence = this.baseHeight;
            this.maxHp = 120;
            this.hp = 120;
            this.maxMp = 18;
            this.mp = 18;
            this.experience = 0;
            this.criticalChance = this.reach / 10;
        }

    }

    /**
     * While levelUpShown, draws the level-up text rising 2 px per draw for 21 draws. The second
     * line is drawn only for kind 1 at levels divisible by 4 and kind 2 at levels divisible by 3,
     * using the level already raised by addExperience.
     */
    public final void drawLevelUp(Graphics graphics, TileMap map) {
        if (this.levelUpShown) {
            graphics.setColor(0);
            graphics.drawString("\u7b49\u7ea7\u63d0\u5347", this.x - map.scrollX - 10, this.y - map.scrollY - this.levelUpTimer * 2 - 20, 0);
            if (this.kind != 0 && (this.kind == 0 && this.level % 2 == 0 || this.kind == 1 && this.level % 4 == 0 || this.kind == 2 && this.level % 3 == 0)) {
                graphics.drawString("\u9886\u609f\u65b0\u6280\u80fd", this.x - map.scrollX - 20, this.y - map.scrollY - this.levelUpTimer * 2, 0);
            }

            ++this.levelUpTimer;
            if (this.levelUpTimer > 20) {
                this.levelUpTimer = 0;
                this.levelUpShown = false;
            }
        }

    }

    /**
     * Loops so one large gain can raise several levels, with one level's growth applied per pass.
     * hpBonus is added to the per-kind maxHp gain of 60, 55 or 45. With refill false, hp and mp
     * stay where they were while their maxima grow.
     */
    public final void addExperience(int hpBonus, boolean refill) {
        // Each pass raises one level, since level grows at the end. Thresholds are 10, 35 and 85
        // for levels 1 to 3, so 40 experience at level 1 gives two passes and ends at level 3.
        while (this.experience >= experienceForLevel(this.level)) {
            this.levelUpShown = true;
            if (this.kind == 0) {
                ++this.baseWidth;
                // Kind 0 gains baseWidth every level, baseHeight on even levels and reach and
                // growth every third level, judged by the level before the raise.
                if (this.level % 2 == 0) {
                    ++this.baseHeight;
                }

                if (this.level % 3 == 0) {
                    ++this.reach;
                    ++this.growth;
                }

                this.attack = this.baseWidth + this.growth / 10;
                this.defence = this.baseHeight;
                this.maxHp += hpBonus + 60;
                ++this.maxMp;
                if (refill) {
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                }

                this.criticalChance = this.growth / 10;
            } else if (this.kind == 1) {
                // Kind 1 gains baseWidth and baseHeight on even levels, reach every third level
                // and growth every level; kind 2 below gains reach every level and the other three
                // every third level.
                if (this.level % 2 == 0) {
                    ++this.baseWidth;
                    ++this.baseHeight;
                }

                if (this.level % 3 == 0) {
                    ++this.reach;
                }

                ++this.growth;
                this.attack = this.baseWidth + this.growth / 6;
                this.defence = this.baseHeight;
                this.maxHp += hpBonus + 55;
                this.maxMp += 7;
                if (refill) {
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                }

                this.criticalChance = this.growth / 8;
            } else if (this.kind == 2) {
                if (this.level % 3 == 0) {
                    ++this.baseWidth;
                    ++this.baseHeight;
                    ++this.growth;
                }

                ++this.reach;
                this.attack = this.reach + this.baseWidth / 10;
                this.defence = this.baseHeight;
                this.maxHp += hpBonus + 45;
                this.maxMp += 10;
                if (refill) {
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                }

                this.criticalChance = this.reach / 10;
            }

            // The rebuild above drops the worn items' stat 0 and 1 totals, so they are added back
            // as applyItemBonus does.
            this.criticalChance += this.itemCritical;
            this.defence += this.itemDefence;
            ++this.level;
        }

    }

    // Total experience needed to pass the given level.
    private static int experienceForLevel(int targetLevel) {
        // previous sums 10 + (s * s - 1) * 5 over the earlier levels s, and the level's own step
        // is added on top: level 1 needs 10, level 2 needs 10 + 25 = 35, level 3 needs 35 + 50 =
        // 85.
        int previous = 0;
        int step;
        if (targetLevel > 1) {
            for (step = 1; step < targetLevel; ++step) {
                previous += 10 + (step * step - 1) * 5;
            }
        }

        step = 10 + (targetLevel * targetLevel - 1) * 5 + previous;
        return step;
    }

    /**
     * Builds a unit at targetLevel by replaying each level-up: experience is set to each threshold
     * in turn, so every addExperience call raises exactly one level, with hpBonus 6 and a full
     * refill. It ends with experience at experienceForLevel(targetLevel - 1), the start of the
     * reached level, and hides the level-up text. Does nothing while GameCanvas.checkKey7()
     * returns true.
     */
    private void initLevels(int targetLevel) {
        if (GameCanvas.checkKey7()) {
            return;
        }

        if (targetLevel < 2) {
            return;
        } else {
            this.initBaseStats();
            this.level = 1;

            for (int step = 1; step < targetLevel; ++step) {
                this.experience = experienceForLevel(step);
                this.addExperience(6, true);
            }

            this.levelUpShown = false;
        }
    }

    /**
     * Call with equip true when an item goes on and with false when it comes off. The same stats
     * are added or subtracted, so the calls must pair up. Stats 2 to 9 change the base fields,
     * while stats 0 and 1 accumulate in itemCritical and itemDefence.
     */
    public final void applyItemBonus(Equipment[] equipment, int slot, boolean equip) {
        if (GameCanvas.checkKey7()) {
            return;
        }

        // With an empty slot no stat changes, but the rebuild below still runs and re-adds the
        // item totals.
        if (equipment[slot] != null) {
            // Stats 2 to 5 go to baseWidth, growth, reach and baseHeight, 6 and 7 to hpRegen and
            // mpRegen, and 8 and 9 to maxHp and maxMp, leaving hp and mp themselves unchanged;
            // entries past 9 are ignored. Example for kind 0 with baseWidth 15 and growth 10: stat
            // 2 of 4 raises attack to 19 + 1 = 20 after the rebuild.
            for (byte stat = 0; stat < equipment[slot].stats.length; ++stat) {
                if (equipment[slot].stats[stat] != 0) {
                    switch (stat) {
                        case 2:
                            if (equip) {
                                this.baseWidth += equipment[slot].stats[stat];
                            } else {
                                this.baseWidth -= equipment[slot].stats[stat];
                            }
                            break;
                        case 3:
                            if (equip) {
                                this.growth += equipment[slot].stats[stat];
                            } else {
                                this.growth -= equipment[slot].stats[stat];
                            }
                            break;
                        case 4:
                            if (equip) {
                                this.reach += equipment[slot].stats[stat];
                            } else {
                                this.reach -= equipment[slot].stats[stat];
                            }
                            break;
                        case 5:
                            if (equip) {
                                this.baseHeight += equipment[slot].stats[stat];
                            } else {
                                this.baseHeight -= equipment[slot].stats[stat];
                            }
                            break;
                        case 6:
                            if (equip) {
                                this.hpRegen += equipment[slot].stats[stat];
                            } else {
                                this.hpRegen -= equipment[slot].stats[stat];
                            }
                            break;
                        case 7:
                            if (equip) {
                                this.mpRegen += equipment[slot].stats[stat];
                            } else {
                                this.mpRegen -= equipment[slot].stats[stat];
                            }
                            break;
                        case 8:
                            if (equip) {
                                this.maxHp += equipment[slot].stats[stat];
                            } else {
                                this.maxHp -= equipment[slot].stats[stat];
                            }
                            break;
                        case 9:
                            if (equip) {
                                this.maxMp += equipment[slot].stats[stat];
                            } else {
                                this.maxMp -= equipment[slot].stats[stat];
                            }
                    }
                }
            }
        }

        // For kinds 0 to 2, updateDerivedStats rebuilds attack, defence and criticalChance from the
        // base fields, dropping earlier deltas. The running itemCritical and itemDefence totals are
        // therefore added back after it. Adding them before would lose the stat 0 and 1 bonus of
        // every worn item.
        this.updateDerivedStats();
        if (equipment[slot] != null) {
            for (byte stat = 0; stat < equipment[slot].stats.length; ++stat) {
                if (equipment[slot].stats[stat] != 0) {
                    switch (stat) {
                        case 0:
                            if (equip) {
                                this.itemCritical += equipment[slot].stats[stat];
                            } else {
                                this.itemCritical -= equipment[slot].stats[stat];
                            }
                            break;
                        case 1:
                            if (equip) {
                                this.itemDefence += equipment[slot].stats[stat];
                            } else {
                                this.itemDefence -= equipment[slot].stats[stat];
                            }
                    }
                }
            }
        }

        this.criticalChance += this.itemCritical;
        this.defence += this.itemDefence;
    }
}
