import java.io.DataInputStream;

public final class BattleScreen implements Scene {
	public GameState gameState;
	public int scrollX;
	public int scrollY;
	public int cursorX;
	public int cursorY;
	public int baseTurn;
	public int frame;
	public byte actionMode;
	public int subState;
	public int stateTicks;
	public int lastActionTick;
	public byte healthLevel;
	public byte mode;
	public int lastHitTick;
	public int superTick;
	public byte battleResult;
	public byte cancelFlag;
	public int[] attackRange;
	public int[] moveRange;
	public int[] spellRange;
	public byte[] gradeThresholds;
	public byte[][] tileTable;
	public int[][] edgeRules;
	public String[] unitTypeNames;
	public int[][] spriteIndexTable;
	public byte[][] typeGradeTable;
	public byte[][] skillIds;
	public byte[][] skillLevels;
	public String[] unitTypeDescriptions;
	public byte[] tableKeys;
	public byte[] tableValues;
	public String[] skillNames;
	public byte[][] skillTable;
	public String[] skillDescriptions;
	public String[] dialogLines;
	public byte[] dialogSpeakers;
	public String saveName;
	public byte endFlag;
	public int goalMinX;
	public int goalMinY;
	public int goalMaxX;
	public int goalMaxY;
	public short turnLimit;
	public byte[][] eventScripts;
	public Unit[] playerUnits;
	public Unit[] enemyUnits;
	// Integrity values compared against GuardTable before each method runs
	public static int checkKey1 = 0x51C5;
	public static int checkKey2 = 0x9061;
	public static int checkKey3 = 0x43C9;
	public static int checkKey4 = 0x7648;
	public static int checkKey7 = 0xF3FB;

	/**
	 * Terrain comes from the tile id in eventScripts at posY/24, posX/24. Example: attack 40 on a
	 * +20 tile gives 48, defence 20 on a +0 tile gives 10, so (48 - 10) / 2 = 19. Then a bonus of
	 * 50 gives 28, and mode 1 cuts that to 9, before the random term is added. The result is
	 * negative.
	 */
	public final int computeDamage(Unit defender, Unit attacker, int bonus, byte mode) {
		if (checkKey7 != GuardTable.keys[7])
			return 0;
		int damage;
		// Attack and defence are scaled by the terrain bonus of each unit's tile
		if ((damage = (attacker.frames[2] * (100 + tileTable[eventScripts[attacker.posY / 24][attacker.posX / 24]][1]) / 100
				- defender.frames[3] * (100 + tileTable[eventScripts[defender.posY / 24][defender.posX / 24]][1]) / 100 / 2) / 2) < attacker.progress / 100) {
			damage = attacker.progress / 100;
		}

		damage = damage * (100 + bonus) / 100;
		if (mode == 1) {
			damage /= 3;
		}

		damage += GameView.randomInt(3) + 1;
		return -damage;
	}

	/**
	 * skill[2] selects the effect. With execute false nothing changes and only the amount is
	 * returned. Only units whose count is not 1 gain progress, and loadStage gives every enemy
	 * count 1. Progress gains divide by target.frames[0], so a zero maximum would throw.
	 */
	public final int applySkill(Unit target, Unit source, byte[] skill, boolean execute) {
		if (checkKey3 != GuardTable.keys[3])
			return 0;
		int applied = 0;
		switch (skill[2]) {
			case 0:
			case 1:
				applied = -source.dataB * (skill[2] == 1 ? 2 : 1);
				if (execute) {
					target.dataA += applied;
					// A knockout clamps dataA to 0, and the attacker's progress call below then
					// gets the extra 10.
					if (target.dataA <= 0) {
						target.dataA = 0;
						target.mood = 3;
						SoundEffects.vibrate();
						target.dirty = true;
						updateOccupancy(target);
						superTick = baseTurn;
						lastActionTick = baseTurn;
					} else {
						if (target.count != 1) {
							target.advanceProgress(10, -applied * 100 / target.frames[0], 0, source.progress / 100);
						}

					}

					if (source.count != 1) {
						source.advanceProgress(30, -applied * 100 / target.frames[0], target.dataA <= 0 ? 10 : 0, target.progress / 100);
					}
				}
				break;
			case 2:
				// This heals half the maximum, capped at the missing amount. Example: max 30 and
				// dataA 20 give 15, capped to 10.
				applied = target.frames[0] / 2;
				if (execute) {
					if (target.dataA + applied > target.frames[0]) {
						applied = target.frames[0] - target.dataA;
					}

					target.dataA += applied;
					if (target.dataA > target.frames[0]) {
						target.dataA = target.frames[0];
					}

					if (source.count != 1) {
						source.advanceProgress(40, applied * 100 / target.frames[0], 0, target.progress / 100);
					}
				}
				break;
			case 3:
				// Without execute the preview is the full maximum. With execute it is only the
				// amount actually restored.
				applied = target.frames[0];
				if (execute) {
					if (target.dataA + applied > target.frames[0]) {
						applied = target.frames[0] - target.dataA;
					}

					target.dataA = target.frames[0];
					if (source.count != 1) {
						source.advanceProgress(40, applied * 100 / target.frames[0], 0, target.progress / 100);
					}
				}
				break;
			case 5:
				if (execute) {
					target.stage = 0;
					if (target.count == source.count) {
						target.mood = 2;
					}

					if (source.count != 1) {
						source.advanceProgress(0, 0, 20, target.progress / 100);
					}
				}
				break;
			case 6:
				if (execute) {
					if (target.kind != 7) {
						target.stage = 3;
					}

					if (source.count != 1) {
						source.advanceProgress(0, 0, 20, target.progress / 100);
					}
				}
				break;
			default:
				break;
		}

		return applied;
	}

	/**
	 * Fields are read in file order, so any change to the layout must keep this sequence. Counts
	 * are signed bytes, so a count above 127 is negative and throws. Any exception is swallowed,
	 * and every table after the failure point keeps its earlier value.
	 */
	public final void loadStageTables() {
		if (checkKey2 != GuardTable.keys[2])
			return;
		try {
			DataInputStream stream = RecordStoreUtil.openDataInput("/#");
			cancelFlag = stream.readByte();
			attackRange = new int[2];
			attackRange[0] = stream.readByte();
			attackRange[1] = stream.readByte();
			moveRange = new int[2];
			moveRange[0] = stream.readByte();
			moveRange[1] = stream.readByte();
			spellRange = new int[2];
			spellRange[0] = stream.readByte();
			spellRange[1] = stream.readByte();
			gradeThresholds = new byte[stream.readByte()];

			for (int i = 0; i < gradeThresholds.length; ++i) {
				gradeThresholds[i] = stream.readByte();
			}

			tileTable = new byte[stream.readByte()][];

			for (int i = 0; i < tileTable.length; ++i) {
				tileTable[i] = new byte[3];

				for (int j = 0; j < 3; ++j) {
					tileTable[i][j] = stream.readByte();
				}
			}

			edgeRules = new int[stream.readByte()][];

			for (int i = 0; i < edgeRules.length; ++i) {
				edgeRules[i] = new int[3];

				for (int j = 0; j < 3; ++j) {
					edgeRules[i][j] = stream.readByte();
				}
			}

			spriteIndexTable = new int[stream.readByte()][];
			unitTypeNames = new String[spriteIndexTable.length];

			for (int i = 0; i < unitTypeNames.length; ++i) {
				unitTypeNames[i] = stream.readUTF();
			}

			for (int i = 0; i < spriteIndexTable.length; ++i) {
				spriteIndexTable[i] = new int[7];

				for (int j = 0; j < 7; ++j) {
					spriteIndexTable[i][j] = stream.readByte();
				}
			}

			typeGradeTable = new byte[spriteIndexTable.length][];

			for (int i = 0; i < typeGradeTable.length; ++i) {
				// Each unit type has one more grade entry than there are thresholds.
				typeGradeTable[i] = new byte[gradeThresholds.length + 1];

				for (int j = 0; j < typeGradeTable[i].length; ++j) {
					typeGradeTable[i][j] = stream.readByte();
				}
			}

			skillIds = new byte[spriteIndexTable.length][];
			skillLevels = new byte[spriteIndexTable.length][];

			for (int i = 0; i < spriteIndexTable.length; ++i) {
				skillIds[i] = new byte[stream.readByte()];

				for (int j = 0; j < skillIds[i].length; ++j) {
					skillIds[i][j] = stream.readByte();
				}

				skillLevels[i] = new byte[skillIds[i].length];

				for (int j = 0; j < skillLevels[i].length; ++j) {
					skillLevels[i][j] = stream.readByte();
				}
			}

			unitTypeDescriptions = new String[spriteIndexTable.length];

			for (int i = 0; i < unitTypeDescriptions.length; ++i) {
				unitTypeDescriptions[i] = stream.readUTF();
			}

			tableKeys = new byte[stream.readByte()];

			for (int i = 0; i < tableKeys.length; ++i) {
				tableKeys[i] = stream.readByte();
			}

			tableValues = new byte[tableKeys.length];

			for (int i = 0; i < tableValues.length; ++i) {
				tableValues[i] = stream.readByte();
			}

			skillTable = new byte[stream.readByte()][];
			skillNames = new String[skillTable.length];
			skillDescriptions = new String[skillTable.length];

			for (int i = 0; i < skillNames.length; ++i) {
				skillNames[i] = stream.readUTF();
			}

			for (int i = 0; i < skillTable.length; ++i) {
				skillTable[i] = new byte[4];

				for (int j = 0; j < 4; ++j) {
					skillTable[i][j] = stream.readByte();
				}
			}

			for (int i = 0; i < skillDescriptions.length; ++i) {
				skillDescriptions[i] = stream.readUTF();
			}

			stream.close();
			System.gc();
		} catch (Exception ignored) {
		}
	}

	public final void loadStage(int stage) {
		if (checkKey4 != GuardTable.keys[4])
			return;
		try {
			DataInputStream stream;
			(stream = RecordStoreUtil.openDataInput("/" + stage)).readUTF();
			stream.readUTF();
			stream.readUTF();
			saveName = stream.readUTF();
			dialogLines = new String[stream.readByte()];
			dialogSpeakers = new byte[dialogLines.length];

			for (int i = 0; i < dialogLines.length; ++i) {
				dialogLines[i] = stream.readUTF();
			}

			for (int i = 0; i < dialogSpeakers.length; ++i) {
				dialogSpeakers[i] = stream.readByte();
			}

			endFlag = stream.readByte();
			goalMinX = stream.readByte();
			goalMinY = stream.readByte();
			goalMaxX = stream.readByte();
			goalMaxY = stream.readByte();
			turnLimit = stream.readShort();
			// This short is read and discarded.
			stream.readShort();
			byte rowWidth = stream.readByte();
			eventScripts = new byte[stream.readByte()][];

			for (int i = 0; i < eventScripts.length; ++i) {
				// Rows are indexed by tile Y, then X, and hold tile ids into tileTable.
				eventScripts[i] = new byte[rowWidth];
			}

			for (int i = 0; i < eventScripts.length; ++i) {
				for (int j = 0; j < eventScripts[i].length; ++j) {
					eventScripts[i][j] = stream.readByte();
				}
			}

			// Player records supply only bytes 0 to 3. Players are read before any enemy, so their
			// bytes 4 to 8 are always zero. Enemy records supply bytes 0 to 2 and 4 to 8, and byte
			// 3 is forced to -2.
			byte[] unitData = new byte[9];
			playerUnits = new Unit[stream.readByte()];

			for (int i = 0; i < playerUnits.length; ++i) {
				unitData[0] = stream.readByte();
				unitData[1] = stream.readByte();
				unitData[2] = stream.readByte();
				unitData[3] = stream.readByte();
				playerUnits[i] = new Unit(unitData);
				playerUnits[i].count = 0;
				if (playerUnits[i].dir == 0) {
					playerUnits[i].mood = 4;
				}
			}

			enemyUnits = new Unit[stream.readByte()];

			for (int i = 0; i < enemyUnits.length; ++i) {
				for (int j = 0; j < 3; ++j) {
					unitData[j] = stream.readByte();
				}

				unitData[3] = -2;

				for (int j = 4; j < 9; ++j) {
					unitData[j] = stream.readByte();
				}

				enemyUnits[i] = new Unit(unitData);
				enemyUnits[i].count = 1;
			}

			stream.close();
			System.gc();
		} catch (Exception ignored) {
		}
	}

	/**
	 * This scores the skills the actor has unlocked. targetCount 2 or 3 picks effect 0 or 6, where
	 * 6 scores higher, and skillTable[..][1] must be 1 for 3 and 0 for 2. targetCount 0 picks
	 * effect 2 or 3, where full restore scores higher. Because the comparison is strict, a tie
	 * keeps the earlier skill. It returns -1 if nothing fits.
	 */
	public final byte pickTrapType(Unit actor, byte targetCount) {
		if (checkKey7 != GuardTable.keys[7])
			return 0;
		byte type = -1;
		int score = 0;

		for (int i = 0; i < skillLevels[actor.kind].length; ++i) {
			if (actor.progress / 100 >= skillLevels[actor.kind][i]) {
				byte skillId = skillIds[actor.kind][i];
				switch (skillTable[skillId][2]) {
					case 0:
					case 6:
						if (2 == targetCount || 3 == targetCount) {
							int baseScore = skillTable[skillId][2] == 6 ? 5 : 3;
							if (skillTable[skillId][1] == (byte) (3 == targetCount ? 1 : 0) && score < baseScore) {
								score = baseScore;
								type = skillId;
							}
						}
						break;
					case 1:
					case 4: default:
						break;
					case 2:
					case 3:
						if (targetCount == 0) {
							int baseScore = skillTable[skillId][2] == 3 ? 5 : 4;
							if (skillTable[skillId][1] == 0 && score < baseScore) {
								score = baseScore;
								type = skillId;
							}
						}
						break;
					case 5:
						// An effect-5 skill with flag 0 is returned immediately when targetCount
						// is 1.
						if (1 == targetCount && skillTable[skillId][1] == 0)
							return skillId;
						break;
				}
			}
		}

		return type;
	}

	/**
	 * A true result sets mode 16. The cases fall through on purpose: a failed health check falls
	 * into the goal-area check, and a failed goal-area check falls into the enemy scan.
	 */
	public final void updateState() {
		if (checkKey1 != GuardTable.keys[1])
			return;
		boolean playerAlive = false;
		switch (endFlag) {
			default:
				if (healthLevel > endFlag) {
					playerAlive = true;
					break;
				}
				// otherwise falls through to the area and unit checks
			case -2:
				playerAlive = false;

				int i;
				for (i = 0; i < playerUnits.length; ++i) {
					// The goal rectangle is inclusive and given in tiles.
					if ((playerUnits[i].dir == -4 || playerUnits[i].dir == -3) && playerUnits[i].posX / 24 >= goalMinX && playerUnits[i].posX / 24 <= goalMaxX && playerUnits[i].posY / 24 >= goalMinY && playerUnits[i].posY / 24 <= goalMaxY) {
						playerAlive = true;
						break;
					}
				}

				if (playerAlive) {
					break;
				}
			case -1:
				playerAlive = false;

				// The first enemy matching either full condition decides the result. A dir of -2
				// or -4 with any other mood sets true but keeps scanning.
				for (i = 0; i < enemyUnits.length; ++i) {
					if ((enemyUnits[i].dir == -1 || enemyUnits[i].dir == -3) && (enemyUnits[i].mood == 4 || enemyUnits[i].mood == 3)) {
						playerAlive = true;
						break;
					}

					if ((enemyUnits[i].dir == -2 || enemyUnits[i].dir == -4) && (enemyUnits[i].mood == 0 || enemyUnits[i].mood == 1 || enemyUnits[i].mood == 2)) {
						playerAlive = false;
						break;
					}

					if (enemyUnits[i].dir == -2 || enemyUnits[i].dir == -4) {
						playerAlive = true;
					}
				}
				break;
		}

		if (!playerAlive) {
			// The same scan over player units sets mode 17.
			for (int index = 0; index < playerUnits.length; ++index) {
				if ((playerUnits[index].dir == -1 || playerUnits[index].dir == -3) && (playerUnits[index].mood == 4 || playerUnits[index].mood == 3)) {
					playerAlive = true;
					break;
				}

				if ((playerUnits[index].dir == -2 || playerUnits[index].dir == -4) && (playerUnits[index].mood == 0 || playerUnits[index].mood == 1 || playerUnits[index].mood == 2)) {
					playerAlive = false;
					break;
				}

				if (playerUnits[index].dir == -2 || playerUnits[index].dir == -4) {
					playerAlive = true;
				}
			}

			if (playerAlive) {
				mode = 17;
				lastHitTick = baseTurn;
			}
		} else {
			mode = 16;
			lastHitTick = baseTurn;
		}

		int k;
		if (mode == 6) {
			playerAlive = false;

			// Mode 6 becomes 8 once no player unit has stage <= 0 and mood 1.
			for (k = 0; k < playerUnits.length; ++k) {
				if (playerUnits[k].stage <= 0 && playerUnits[k].mood == 1) {
					playerAlive = true;
					break;
				}
			}

			if (!playerAlive) {
				mode = 8;
			}
		}
	}

	public final void saveProgress(byte slot) {
		if (checkKey7 != GuardTable.keys[7])
			return;
		// 9 header bytes, then 28 bytes per unit; enemy records start after 15 player slots
		byte[] data = new byte[9 + (15 + enemyUnits.length) * 28];
		// Only slot 2 copies the current stage, writes the enemy records and also writes record 1.
		// Every slot writes record 2.
		if (slot == 2) {
			gameState.savedStage = gameState.currentStage;
		}

		gameState.saveFlag = 1;
		data[0] = gameState.recordHeader;
		data[1] = gameState.savedStage;
		data[2] = gameState.saveFlag;
		data[3] = gameState.firstSetting;
		data[4] = gameState.secondSetting;
		data[5] = gameState.thirdSetting;
		data[6] = healthLevel;
		data[7] = (byte) enemyUnits.length;
		data[8] = battleResult;

		for (int i = 0; i < playerUnits.length; ++i) {
			System.arraycopy(playerUnits[i].toBytes(), 0, data, 9 + i * 28, 28);
		}

		if (slot == 2) {
			for (int i = 0; i < enemyUnits.length; ++i) {
				System.arraycopy(enemyUnits[i].toBytes(), 0, data, 9 + (15 + i) * 28, 28);
			}
		}

		if (slot == 2) {
			RecordStoreUtil.updateRecord("FB", 1, data);
		}

		RecordStoreUtil.updateRecord("FB", 2, data);
	}

	public final void loadProgress(byte type) {
		if (checkKey2 != GuardTable.keys[2])
			return;
		byte[] data = null;
		if (!RecordStoreUtil.recordStoreExists("FB")) {
			// 429 = 9 + 15 * 28, which is the header plus player slots with no enemy records. Two
			// identical records are added so that ids 1 and 2 both exist.
			data = new byte[429];
			gameState.saveFlag = 0;
			gameState.savedStage = 0;
			gameState.currentStage = 1;
			data[1] = gameState.savedStage;
			data[2] = gameState.saveFlag;
			data[3] = 1;
			data[4] = 1;
			RecordStoreUtil.createRecordStore("FB");
			RecordStoreUtil.addRecord2("FB", data);
			RecordStoreUtil.addRecord2("FB", data);
		} else {
			int recordId = 2;
			// Type 1 reads record 2 and restores only the header bytes 0 to 2 and the players.
			// Other types read record 1, and only type 2 restores enemies too.
			if (type != 1) {
				recordId = 1;
			}

			if ((data = RecordStoreUtil.readRecord("FB", recordId)) == null) {
				// A missing record leaves all state unchanged.
				return;
			}

			gameState.recordHeader = data[0];
			gameState.savedStage = data[1];
			gameState.saveFlag = data[2];
			if (type != 1) {
				gameState.firstSetting = data[3];
				gameState.secondSetting = data[4];
				gameState.thirdSetting = data[5];
				healthLevel = data[6];
				battleResult = data[8];
			}

			if (type == 2 || type == 1) {
				int index;
				if (playerUnits != null) {
					for (index = 0; index < playerUnits.length; ++index) {
						playerUnits[index].loadFrom(data, 9 + index * 28, type, this);
					}
				}

				if (type == 2) {
					for (index = 0; index < enemyUnits.length; ++index) {
						enemyUnits[index].loadFrom(data, 9 + (15 + index) * 28, type, this);
					}
				}
			}
		}

		System.gc();
	}
}
