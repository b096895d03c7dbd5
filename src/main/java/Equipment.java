/*
 * Builds one item's ten-slot stats from category, kind, power and level, draws its icon from a
 * shared sprite sheet, and spends consumable charges on a CombatUnit. The constructor sends
 * categories 0, 2 and 3 to one bonus routine each, and every other category keeps all-zero stats.
 * After construction, draw and applyEffect are the members that change charges.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Equipment {
   /** 装备类别(1为消耗品) */
   public byte type; 

   /** 装备等级 */
   public byte level;

   /** 剩余使用次数 */
   public byte charges;

   /** 类型 */
   public byte kind;

   /** 属性 */
   public byte[] stats;

   /** 附加数值，大于55且小于55+等级时触发额外加成 */
   public byte position;

   /** 装备力度 */
   public byte power;

   /** 各类别在图片中所占的帧数，用于计算帧序号 */
   public byte[] framesPerType = { 17, 9, 12, 9, 10, 3 };

   /** 是否使用过 */
   public boolean used;

   /**
    * t:类别 ID:类型 GLV:附加数值 Q:力度 LV:等级
    */
   public Equipment(int t, int ID, int GLV, int Q, int LV) {
      type = (byte) t;
      position = (byte) GLV;
      power = (byte) Q;
      level = (byte) LV;
      // The clamp runs before any bonus routine reads level, so a requested level 7 is computed as
      // 4. The formulas use level - 1, so level 1 adds no growth term.
      if (level > 4) {
         level = 4;
      } // 最高4星
      kind = (byte) ID;
      // All ten slots start at zero, and each bonus routine writes only the slots it names.
      stats = new byte[10];
      charges = 1;
      switch (t) {
         case 0:
            applySlotBonus();
            break;

         case 2:
            applyMultiBonus();
            break;

         case 3:
            applyLevelBonus();
            break;

         default:
         	break;
      }
   }

   /**
    * 绘制物品图标
    */
   public final void draw(Graphics g, Image img, int x, int y) {
      if (charges > 0) {
         // Charges above 120 are cut back to 120 on each draw.
         if (charges > 120) {
            charges = 120;
         }

         // The clip limits drawing to one 8x8 cell at x, y and stays set after the call.
         g.setClip(x, y, 8, 8);
         // The sheet is read as 12 cells per row, so frame f sits at column f % 12 and row f / 12.
         // Frame 29 gives column 5, row 2, so the sheet is drawn at x - 40, y - 16 and that cell
         // lands in the clip.
         g.drawImage(img, x - (getFrame() % 12 * 8), y - (getFrame() / 12 * 8), 0);
      }
   }

   /**
    * Frame is kind plus the frame counts of all lower types: type 2, kind 3 gives 17 + 9 + 3 = 29.
    * type must not exceed the six entries of framesPerType.
    */
   private int getFrame() {
      int frame = 0;

      if (type != 0) {
         for (int i = 0; i < type; ++i) {
            frame += framesPerType[i];
         }
      }

      frame += kind;

      return frame;
   }

   /** 武器加成 */
   private void applySlotBonus() {
    // Each listed kind raises one slot (3, 2 or 4) by (level - 1) * 2 + power / 2, so level 3 with
    // power 5 gives 4 + 2 = 6. Kinds not listed get no stats.
    switch (kind) {
	     case 0 :
	     case 3 :
	     case 5 :
	     case 9 :
	     case 12 :
	     case 13 :
	        stats[3] = (byte) ((level - 1) * 2 + power / 2);
	        break;
	
	     case 1 :
	     case 2 :
	     case 4 :
	     case 8 :
	     case 10 :
	     case 11 :
	        stats[2] = (byte) ((level - 1) * 2 + power / 2);
	        break;
	
	     case 6 :
	     case 7 :
	     case 14 :
	     case 15 :
	        stats[4] = (byte) ((level - 1) * 2 + power / 2);
	        break;
	
	     case 16 :
	        // 加成的属性由力度决定
	        stats[power / 3 + 2] = (byte) ((level - 1) * 2 + power / 2);
	        break;
	
	    default :
	        break;
	}
   }

   /** 佩戴品加成 */
   private void applyMultiBonus() {
      // Every kind sets stats[1] plus one to three other slots from level and power. The extra
      // bonus depends on position and differs by kind.
      switch (kind) {
        case 0 :
            stats[1] = (byte) ((level - 1) * 5 + power / 2);
            stats[2] = (byte) ((level - 1) * 4 + power / 2);
            // The window is 56 up to 54 + level, so level 4 accepts 56 to 58 and level 1 accepts
            // none. Inside it, stats[0] takes the level.
            if (position > 55 && position < 55 + level)
            {
                stats[0] = level;
            }
            break;

        case 1 :
            stats[1] = (byte) ((level - 1) * 4 + power / 2);
            stats[3] = (byte) ((level - 1) * 3 + power);
            if (position > 55 && position < 55 + level)
            {
                stats[0] = level;
            }
            break;

        case 2 :
            stats[1] = (byte) ((level - 1) * 3 + power / 2);
            stats[4] = (byte) ((level - 1) * 2 + power);
            if (position > 55 && position < 55 + level)
            {
                stats[0] = level;
            }
            break;

        case 3 :
            stats[1] = (byte) ((level - 1) * 10 + power);
            stats[2] = (byte) ((level - 1) * 5 + power);
            stats[5] = (byte) ((level - 1) * 5 + power / 2);
            stats[3] = (byte) (level + power / 2);
            if (position > 55 && position < 55 + level)
            {
                stats[0] = level;
            }
            break;

        case 4 :
            stats[1] = (byte) ((level - 1) * 9 + power / 2);
            stats[3] = (byte) ((level - 1) * 5 + power);
            stats[5] = (byte) ((level - 1) * 5 + power / 2);
            stats[2] = (byte) (level + power / 2);
            if (position > 55 && position < 55 + level)
            {
                stats[0] = level;
            }
            break;

        case 5 :
            stats[1] = (byte) ((level - 1) * 8 + power / 2);
            stats[4] = (byte) ((level - 1) * 6 + power);
            stats[5] = (byte) ((level - 1) * 3);
            if (position > 55 && position < 55 + level)
            {
                stats[0] = level;

                stats[3] = (byte) (level + power / 2);
            }
            break;

        case 6 :
            stats[1] = (byte) ((level - 1) * 3 + power / 2);
            stats[2] = (byte) (level + power / 2);
            if (position > 55 && position < 55 + level)
            {
                stats[0] = level;
            }
            break;

        case 7 :
            stats[1] = (byte) ((level - 1) * 3 + power / 2);
            stats[3] = (byte) (level + power / 2);
            if (position > 55 && position < 55 + level)
            {
                stats[0] = level;
            }
            break;

        case 8 :
            stats[1] = (byte) ((level - 1) * 3 + power / 2);
            stats[4] = (byte) (level + power / 2);
            if (position > 55 && position < 55 + level)
            {
                // Kind 8 leaves stats[0] alone and instead adds twice the level to stats[4] inside
                // the window, so level 3 with power 4 goes from 5 to 11.
                stats[4] += level * 2;
            }
            break;

        case 9 :
            stats[1] = (byte) ((level - 1) * 4 + power);
            stats[2] = (byte) ((level - 1) * 3 + power);
            stats[5] = (byte) ((level - 1) * 3 + power / 2);
            // Kinds 9 to 11 use a fixed window of 56 to 59 that ignores level, and never set
            // stats[0].
            if (position > 55 && position < 60)
            {
                stats[3] = (byte) (level + power / 2);
            }
            break;

        case 10 :
            stats[1] = (byte) ((level - 1) * 4 + power / 2);
            stats[3] = (byte) ((level - 1) * 3 + power);
            stats[5] = (byte) ((level - 1) * 3 + power / 2);
            if (position > 55 && position < 60)
            {
                stats[2] = (byte) (level + power / 2);
            }
            break;

        case 11 :
            stats[1] = (byte) ((level - 1) * 4 + power / 2);
            stats[4] = (byte) ((level - 1) * 3 + power);
            stats[5] = (byte) ((level - 1) * 3 + power / 2);
            if (position > 55 && position < 60)
            {
                stats[4] += (byte) (level + power / 2);
            }
            break;

        default :
            break;
		}
	}

   /**
    * Gives category 3 items their stats: power selects a bonus and, for kinds 0 to 2, the slot it
    * lands in, while kind selects which other slots are set. Because stats[power] is written for
    * kinds 0 to 2, power must lie in 0 to 9 there.
    */
   private void applyLevelBonus() {
      int bonus = 0;

      if (power == 6) {
         bonus = level;
      }

      if (power == 7) {
         bonus = 1;
      }

      if (power == 8) {
         // stats are bytes, so the bonus stops where power * 2 + bonus still fits: level 4 gives
         // 127, where 144 would wrap to -112.
         bonus = Math.min(level * power * 4, Byte.MAX_VALUE - power * 2);
      }

      if (power == 9) {
         bonus = level * 2;
      }

      switch (kind) {
         case 0 :
            if (power != 6 && power != 7) {
               // For power 5 at level 2 no bonus applies, so stats[5] = 10. Powers 6 and 7 store a
               // flat 1 instead.
               stats[power] = (byte) (power * 2 + bonus);
            } else {
               stats[power] = 1;
            }

            // This adds to what stats[2] already holds, so with power 2 the two writes stack:
            // level 3 gives 4 + 6 = 10.
            stats[2] += (byte) (power * level);

            break;

         case 1 :
            if (power != 6 && power != 7) {
               stats[power] = (byte) (power * 2 + bonus);
            } else {
               stats[power] = 1;
            }

            stats[3] += (byte) (power * level);

            break;

         case 2 :
            if (power != 6 && power != 7) {
               stats[power] = (byte) (power * 2 + bonus);
            } else {
               stats[power] = 1;
            }

            stats[5] += (byte) (power * level);
            break;

         case 3 :
            // Kind 3 ignores the bonus and sets slots 2 to 5 each to power + level.
            for (byte i = 2; i < 6; ++i) {
               stats[i] = (byte) (power + level);
            }

            break;

         case 4 :
            stats[0] = level;
            stats[1] = (byte) (power * level);

            break;

         case 5 :
            stats[1] = (byte) (power * level);
            stats[2] = (byte) (power * level);

            break;

         case 6 :
            stats[0] = 1;
            stats[2] = 20;
            stats[6] = 5;
            stats[7] = 1;
            break;

         case 7 :
            stats[1] = 20;
            stats[2] = 20; 
            stats[3] = 10;
            stats[8] = 120;
            break;

         case 8 :
            stats[6] = 40;
            stats[7] = 8;
            stats[8] = 120;
            stats[9] = 30;
            break;

         default :
            break;
      }
   }

   /** 对目标使用消耗品 */
   public final void applyEffect(CombatUnit u) {
      // Only category 1 items with a charge left act. Each successful use spends one charge and
      // sets used, while an unmatched kind, or a target at zero hp for kinds 0 to 7, changes
      // nothing.
      if (type == 1 && charges > 0) {
         if (kind >= 0 && kind <= 3 && u.hp > 0) {
            // Kinds 0 to 3 restore 10% to 40% of maxHp. Multiplying before dividing keeps small
            // values, so kind 2 on maxHp 250 adds 250 * 3 * 10 / 100 = 75.
            u.hp += (u.maxHp * (kind + 1) * 10 / 100);
            --charges;
            used = true;
         } else if (kind >= 4 && kind <= 7 && u.hp > 0) {
            // Kinds 4 to 7 restore 10% to 40% of maxMp, also only for a target with hp above
            // zero.
            u.mp += (u.maxMp * (kind - 4 + 1) * 10 / 100);
            --charges;
            used = true;
         } else if (kind == 8)
         {
            // Kind 8 also acts on a target at zero hp: it restores a tenth of both maxima and sets
            // state to 0.
            u.hp += u.maxHp / 10;
            u.mp += u.maxMp / 10;
            --charges;
            u.state = 0;
            used = true;
         }
      }
   }
}
