/**
 * Holds one battle unit's position, direction, progress, hp, mp and status, built from a 9-byte
 * spec whose tile coordinates are scaled by 24 and progress by 100. advanceProgress adds
 * (stats*scale/100+bonus) times the percentage 100-(progress/100-flags)*20, floored at 10, and
 * caps the result at 9900. It reports whether progress/100 changed: progress 500, flags 3, stats
 * 50, scale 200, bonus 10 add 60% of 110, giving 566 and false. toBytes writes a 28-byte record
 * with hp, mp and progress as ints at 8, 12 and 16. loadFrom always reads fainted and progress,
 * and the rest only for type 2.
 */
public final class Unit {
   public byte kind;
   public int x;
   public int y;
   public byte dir;
   public int progress;
   public byte goalX;
   public byte goalY;
   public byte goalTurn;
   public byte flags;
   public int hp;
   public int mp;
   public short[] frames;
   public byte statusTurns;
   public byte state = 0;
   public byte plan = 0;
   public boolean fainted = false;
   public byte side;
   public byte rank;
   public byte[] allyIds;
   public byte[] alliesInReach;
   public byte[] foeIds;
   public byte[] foesInReach;

   public Unit(byte[] data) {
      this.kind = data[0];
      this.x = data[1] * 24;
      this.y = data[2] * 24;
      this.dir = data[3];
      this.progress = data[4] * 100;
      this.goalX = data[5];
      this.goalY = data[6];
      this.goalTurn = data[7];
      this.flags = data[8];
   }

   public final boolean advanceProgress(int stats, int scale, int bonus, int flags) {
      int before = this.progress;
      flags = 100 - (this.progress / 100 - flags) * 20;
      if(flags < 10) {
         flags = 10;
      }

      this.progress += (stats * scale / 100 + bonus) * flags / 100;
      if(this.progress > 9900) {
         this.progress = 9900;
      }

      return before / 100 != this.progress / 100;
   }

   public final byte[] toBytes() {
      byte[] data = new byte[28];
      data[0] = this.kind;
      data[1] = (byte)(this.x / 24);
      data[2] = (byte)(this.y / 24);
      data[3] = this.statusTurns;
      data[5] = this.state;
      data[6] = (byte)(this.fainted?1:0);
      data[7] = this.flags;
      System.arraycopy(RecordStoreUtil.intToBytes(this.hp), 0, data, 8, 4);
      System.arraycopy(RecordStoreUtil.intToBytes(this.mp), 0, data, 12, 4);
      System.arraycopy(RecordStoreUtil.intToBytes(this.progress), 0, data, 16, 4);
      return data;
   }

   public final void loadFrom(byte[] data, int offset, byte type, BattleScreen screen) {
      if(data[offset + 6] == 1) {
         this.fainted = true;
      }

      this.progress = RecordStoreUtil.bytesToInt(data[offset + 16], data[offset + 17], data[offset + 18], data[offset + 19]);
      if(type == 2) {
         this.kind = data[offset];
         this.x = data[offset + 1] * 24;
         this.y = data[offset + 2] * 24;
         this.statusTurns = data[offset + 3];
         this.state = data[offset + 5];
         this.flags = data[offset + 7];
         this.frames = screen.getScaledStats(this.kind, this.progress / 100);
         this.hp = RecordStoreUtil.bytesToInt(data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11]);
         this.mp = RecordStoreUtil.bytesToInt(data[offset + 12], data[offset + 13], data[offset + 14], data[offset + 15]);
      }

   }
}
