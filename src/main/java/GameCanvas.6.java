import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

final class 	    	GameCanvas	      extends 	Canvas      implements		Runnable
{
	private static 	Thread	      gameThread	;
	public	static	int		      	    count		;
	private static 	int[][]  		    cellIndex   ;
	private	static 	Player[] 		player						;
	public	static	int[]	    counters  ;
	public	static	byte[]	    byteState	;
	public	static	short[]	      cardIds	  ;


	public	static	byte[][]	              itemRecords						;
	public	static	byte[]				   entryBuffer							;
	public	static	byte[][]				     flags									;
	private	static	short[]	   commandBuffer							;
	private	static	byte[][]		           limits	;
	public	static	short[][]	    playerLists						;


	public	static	short	awayTeam  				;
	public 	static	byte	currentLevel					;
	private	static	short[][]	           fixtures 						;


	/**
	 * Each team row keeps its slot count at 16. Slot records start at 18 and take 61 bytes each.
	 * In a record, +10 holds the entry count, +12 a clamped value, +13 to +52 twenty big-endian
	 * shorts, and +53 to +59 four more shorts that may name one of them. 0xffff marks an empty
	 * short. Slot 2 starts at 140, and its entry i sits at 153 + 2*i.
	 */
	public	static	byte[][]				  teamData										;
	public 	static	byte[] 					ballPos		;

	public static short[] candidates ;
	public static byte[][] ballPaths		      	;


	public static void collectCandidates( byte[] page, int flags )
	{
	   int			i = 0					;
	   int			j = 0					;
	   int			k = 0					;
	   short 	team1 				;
	   short 	entry 				;

			cardIds[3]	= 0		;
			byte[]	nums=null;
			cardIds[3]=0;

			// Three scopes: one slot of team byteState[3] when byteState[4] is below its slot
			// count, all slots of that team otherwise, and every team when byteState[3] is not
			// below the team count in byteState[16].
			if ( byteState[3] <	byteState[16] )
			{
				 team1	=	teamData			[	byteState[3]				][16]							;
				if ( byteState[4]	<	team1 )
				{
   				nums		=	new	byte[20]									;
          // Start of the twenty entries of slot byteState[4]. For slot 1 this is 18 + 61 + 13 =
          // 92.
          j 			= 18  + 61		*	byteState[4]  +	13		;
         	for ( i = 0 ; i	< 20			; 	i++	)
         	{
                entry 	=	(short)	( (teamData[	byteState[3]	][	j	+	(i<<1)		] & 0xff ) << 8		|		teamData[	byteState[3]	][	j	+	(i<<1) + 1		] & 0xff )		;
             // isCandidate already rejects 0xffff, so this scope needs no separate check.
             if ((!containsInList	( entry ))	&&	isCandidate(	page ,	entry 	) )
             {
                 			candidates[cardIds[3]] =	entry				;
             	nums[cardIds[ 3	]] =	decodeEntry	(	entry	, entryBuffer	)[26]			;
                 			cardIds[3]++;
	}
	}
	}	 else	{
               				nums		=	new	byte[200]										;
                    for ( k	=	0	;	k	<	team1	;	k	++	) {
                        j = 18  + k*61   + 13		;
                				for ( i	= 0	;	i	< 20		;	i++	)
                				{
                        entry 	=	(short)	( (teamData[	byteState[3]	][	j	+	(i<<1)		] & 0xff ) << 8		|		teamData[	byteState[3]	][	j	+	(i<<1) + 1		] & 0xff )		;
                             if ((!containsInList	( entry ))	&&	isCandidate(	page ,	entry 	) && entry != (short)0xffff)
                             {
                                 			candidates[cardIds[3]] =	entry				;
                             	nums	[	cardIds[ 3	]]=decodeEntry( entry, entryBuffer )[ 26 ];
                             	cardIds [ 3 ] ++;
                             }
                          }
                      }
				}
	}
	else
	{
               				nums		=	new	byte[1500]								;

		for ( k=0;k < byteState[16] ; k++ )
		{
			team1=teamData[ k ][ 16 ];
			for ( i=0;i < team1;i++ )
				{
				for (int l=0;l < 20;l++)
				{
					j = 18  + i*61   + 13		;
					entry =	(short)	( (teamData[	k	][	j	+	(l<<1)	] & 0xff ) << 8 | teamData[k	][	j	+	(l<<1) + 1	] & 0xff );
					if ( isCandidate( page, entry ) && entry!=(short)0xffff )
					{
						// skip entries of the own team slot
						if ( ( byteState[	2	] != i )||( byteState [ 1 ] != k ) )
						{
							candidates[ cardIds[3] ] = entry;
							nums[cardIds[3]] = decodeEntry( entry, entryBuffer )[26];
							cardIds[3]++;
						}

					}
				}
			}
         }
         }

		if ( candidates != null )
		{
                     // Candidates are ordered by decoded byte 26, which nums holds in step with
                     // them. cardIds[3] is the count.
                     if ( cardIds[3] > 0 ) sortByKey(candidates, nums, 0, cardIds[3]);

		}
   }

   private static boolean isCandidate(byte[] bytes,short short2 )
   {
      boolean bRet = true;
      if (short2 == (short)0xffff) return false;
      byte[] entry = decodeEntry(short2, entryBuffer);
      // Bit 2 is set by attemptPurchase, so an entry already bought is never offered again.
      if (((flags[(int)short2][0] & 2) != 0)) bRet=false;
      if (entry[26] > bytes[3]) bRet = false;
      if (lookupLevel(entry) != bytes[2]) bRet = false;
      // bytes[4] to bytes[10] are minimums for entry[16] to entry[22], and a threshold of zero or
      // less is ignored. For i = 16, entry[16] is compared with bytes[4].
      for (int i = 16; i <= 22; i++) {
         if ((entry[i] >= bytes[i+4-16])||(bytes[i+4-16]<=0)) {
         } else {
            bRet = false;
         }
      }

      return bRet;
   }

   public static void storeRecord(byte[] bytes, int short2, int index)
   {
      System.arraycopy(bytes, 0, ballPaths[index], 0, 16);
      ballPaths[index][16] = bytes[26];
      ballPaths[index][17] = (byte)(short2 >> 8);
      ballPaths[index][18] = (byte)(short2);
      int i = findLocation(short2);
      ballPaths[index][18] = (byte)(i >> 8);
      ballPaths[index][19] = (byte)(i);
   }
	private	static boolean containsInList(short short2		)
	{
      int j=18+61*(byteState[2]);
      // Only positions below the count at +10 are compared. An entry stored at or above that count
      // is not seen.
      for (int i=0;i<(teamData[byteState[1]][j + 10]);i++)
      {
               if (   (short)( (teamData[byteState[1]][j + 13+(i<<1)]&0xff) << 8 | teamData[byteState[1]][j + 13+(i<<1)+1] & 0xff ) == short2 )
                   return true;

      }
		return false	;

	}

   // returns the slot in the high byte and the team in the low byte, or -1
   public static int findLocation( int short2 ) {
      int i = 0;
      int j = 0;
      for (int k = 0; k < (int) byteState[16]; k++) {
         for (int l = 0; l < teamData[k][16]; l++) {
            i = 18 + (l) * 61 + 13;
            for (int i1=0;i1 < 20;i1++)
			  {
					if (   ( (teamData[k][i]&0xff) << 8 | teamData[k][i+1] & 0xff ) == short2 )
					{
						 // Packed with the slot in the high byte and the team in the low byte, so
						 // slot 3 of team 1 gives 0x0301.
						 j = ((byte)l&0xff)<<8|((byte)k&0xff);
						return (int)j;
					}
               i += 2;
		}
         }
      }
      return -1;
   }
	private	static 	void	updateSlotScores( int	slotIndex	,	boolean	settle	,	int	phase	)
	{
		short[]		  row	= 	null	           			;
		int				i		= 	0			                	;
		byte		   	p	=	levelOffset(	(byte) currentLevel	)	;
		byte			teams	=	levelSize(	(byte) currentLevel	)	;
      byte[]         teamRecord     =null;
      short[]        leg          =null;

		if ( !settle )
		{
			for ( i = 0 ; i < teams ; i++  )
			{
				row = playerLists[ i	+	p ]		;

				if (phase	 == 0 || phase	 == 1)
				{
						teamRecord	=	randomGoals(	(byte)row[6]	,	(byte)row[0]	,	(byte)row[7]	,	(byte)row[1]	)	;
					row[3]			=	teamRecord[0]	;
					row[4]			=	teamRecord[1]	;
				}

				// The own match is the row where slot byteState[2] of team byteState[1] plays on
				// either side: home fields 0 and 6, or away fields 1 and 7.
				if (	( row[0]	==	byteState[2]	&&	row[6]	==	byteState[1]	)	||
						( row[1]	==	byteState[2]	&&	row[7]	==	byteState[1]	))
				{
					if (	byteState[20]	== 0	)
					{
						if (	( phase	== 0 )	|| ( phase	== 2 )	)
						{
							row[3]	=	(short)	ballPos[0]	;
							row[4]	=	(short)	ballPos[1]	;
						}
					} else if	(	byteState[20]	== 1	)
					{
						if (	row[0]	==	byteState[2]	&&	row[6]	==	byteState[1]	)
						{
							row[3]	=	3		;
							row[4]	=	0		;
						} else {
							row[3]	=	0		;
							row[4]	=	3		;
						}
					}
				}
			}
		} else
		{
			for ( i = 0 ; i < teams ; i++  )
			{
				row			=	playerLists[	i	+	p	]			;
				if ( phase	== 0	||	phase	== 1 )
				{
					// draws are not allowed here
					while (	true	)
					{
							teamRecord	=	randomGoals(	(byte)row[6]	,	(byte)row[0]	,	(byte)row[7]	,	(byte)row[1]	)	;
						row[3]	+=	teamRecord[0]	;
						row[4]	+=	teamRecord[1]	;
						if (	row[3]	!= row[4]	)
						{
							break 	;
						}
					}
				}

				if (	( phase	== 0 )	||	( phase	==	2 ))
				{
					if (	row[0]	==	byteState[2]	&&	row[6]	==	byteState[1]	)
					{
						row[3]	=	(short)ballPos[0]	;
						row[4]	=	(short)ballPos[1]	;
						if (	row[3]	>	row[4]	&&
								row[8]	== 2		)
						{
							// awayTeam counts own wins in rows with row[8] == 2 and never exceeds
							// 4.
							awayTeam++	;
							if ( awayTeam >=	5	) awayTeam	= 4;
						}
					} else if	(	row[1]	==	byteState[2]	&& row[7]	==	byteState[1]	)
					{
						row[3]	=	(short)ballPos[0]			;
						row[4]	=	(short)ballPos[1]			;
						if (	row[4]	>	row[3]	&&
								row[8]	== 2		)
						{
							awayTeam++	;
							if ( awayTeam >=	5	) awayTeam	= 4;
						}
					}
				}
				if (	(	( phase	== 0 )	||	( phase	== 2	)	)&&
					(	( row[0]	==	byteState[2]	&& row[6]	==	byteState[1]	)					||
						( row[1]	==	byteState[2]	&& row[7]	==	byteState[1] ))			)
				{
					if ( byteState[20]	== 0 )
					{
								row[3]			=	(short)ballPos[0]	;
						  			row[4]			=	(short)ballPos[1]	;
					}
					// leg holds own score, opponent score, opponent slot, 0 for home or 1 for
					// away, then 1.
					leg	=	new	short[5]		;
					if ( byteState[2]	==	(int)row[0]	)
					{
						leg[0]	= row[3]	;
						leg[1]	= row[4]	;
						leg[2]	= row[1]	;
						leg[3]	= 0x00	;
					} else	{
						leg[0]	= row[4]	;
						leg[1]	= row[3]	;
						leg[2]	= row[0]	;
						leg[3]	= 0x01	;
					}
					leg[4]	=	0x01		;
					pushHistory(	leg	)	;
				}
			}
		}
	}

	/**
	 * True when home as slot and away as team appear on either side of any row of the level.
	 */
	public	static 	boolean	containsPair(	short	home	,	short	away	,byte	level	)
	{
				int		i		=	0					;
				byte	p	=	levelOffset(	(byte) level	)	;
				byte	teams	=	levelSize(	(byte) level	)	;
		for ( 	i	=	0	;	i	<	teams	;	i++	)
		{
			if ( playerLists[	i	+	p	][	0	]	==	home	&&
					playerLists[	i	+	p	][	6	]	==	away		)
			{
				return true		;
			}
			if ( playerLists[	i	+	p	][	1	]	==	home	&&
					playerLists[	i	+	p	][	7	]	==	away		)
			{
				return true		;
			}
		}
		return false		;

	}

	 /**
	  * Levels share playerLists: each level's rows start where the previous level's end, 16 + 8 +
	  * 4 + 2 + 1 rows in all. Level 2 uses rows 24 to 27. An unknown level gives -1 here and in
	  * levelSize, so loops bounded by levelSize run zero times.
	  */
	 public	static byte	levelOffset(	byte level	)
	{
		switch	(	level	)
		{
			case	0	:
				return	0	;
			case	1	:
				return 16	;
			case	2	:
				return 24	;
			case	3	:
				return 28	;
			case	4	:
				return 30	;
			default	:
				return -1	;
		}
	}

		public static byte levelSize(	byte level	)
	{
		switch (	level	)
		{
			case	0	:
				return	16	;
			case	1	:
				return 8	;
			case	2	:
				return 4	;
			case	3	:
				return 2	;
			case	4	:
				return 1	;
			default	:
				return -1	;
		}
	}

	private	static	void	adjustValue(	short team	,	short slot	,	int delta	)
	{
		// The compound assignment narrows to byte, so a sum past 127 wraps before the clamp to
		// [limits[team][1], limits[team][0]].
		teamData[team][18 + slot*61 + 12] += delta;
		if (teamData[team][18 + slot*61 + 12] > limits[team][0])
		{
			teamData[team][18 + slot*61 + 12] = limits[team][0];
		}
		else if (teamData[team][18 + slot*61 + 12] < limits[team][1])
		{
			teamData[team][18 + slot*61 + 12] =	limits[team][1]	;
		}
	}

	public	static void attemptPurchase(int id, int x, int y, int z, int power)
	{
      int result = 0x94;
      short unk = (short)0x04;

		if (!hasFreeSlot((short) byteState[1],(short) byteState[2])) {
         // no free slot
         result = 0x94;
         unk = (short)0x04;
      } else {
         // The price is power millions: power 3 needs counters[3] of at least 3000000.
         if ( (int)power * 1000000 <= counters[3]) {
            // affordable
            result = 0x16;
            unk = 0x00;
				flags[id][0] |= 2;
				// The command is dated seven days after cardIds[4].
				short temp3 = (short)( addDays((short) cardIds[4], 7) )				;
				(commandBuffer)[ 0 ] = 3						;
				(commandBuffer)[ 1 ] = (short)(temp3)		;
				(commandBuffer)[ 2 ] = 1						;
				(commandBuffer)[ 3 ] = (short)id			;
				(commandBuffer)[ 4 ] = (short)(y)	;
				(commandBuffer)[ 5 ] = (short)(x)	;
				(commandBuffer)[ 6 ] = (short)(power)	;
				(commandBuffer)[ 7 ] = (short)(z)	;
				(commandBuffer)[ 8 ] = 0					;
				addSlot(commandBuffer, false)		;
         } else {
            // not affordable
            int x1 = nextRandom()&0xffff;
            // On a shortfall the reason code is 2 or 3 at random. 4 means no free slot.
            int y1 = x1%2;
            result = 0x94;
            unk = (short)(2+y1);
         }
      }
      // The reply is queued for every outcome. x goes in the high byte and y in the low byte of
      // one short.
      queueCommand(1, 0, result, unk, cardIds[4], (short)1, (short)id, (short)(((byte)x&0xff)<<8|((byte)y&0xff)), (short)power);

	}

   private static int findEntrySlot( byte A, byte B, short short2) {
      for (int i=0;i < 20;i++) {
         short entry = (short)( ( teamData[A][(18+B*61)+13+(i<<1)] & 0xff ) << 8 | teamData[A][(18+B*61)+13+(i<<1)+1]&0xff );
         // Empty positions never match, since -1 is excluded.
         if ( entry == short2 && entry != -1 )
               return i;
      }
      return -1;
   }

   private static int swapInEntry(short z) {
      int i1=0;
      int v = findLocation(z);
      byte A = (byte)(v);
      byte B = (byte)(v>>8);
      short x = -1;
      short q = -1;
      int k = 0;
      byte score = 0;
      // Returns -1 when z is in no team, otherwise 0.
      if (v == -1) return -1;
	  int i = findEntrySlot(A, B, z);
	  score = decodeEntry( z, entryBuffer )[23];
	  // Positions 0 to 10 come before the reserves 11 to 19. An entry found there first trades
	  // places with the first reserve whose decoded byte 23 matches, so i is looked up again
	  // afterwards.
	  if (i < 11) {
		for (i1=11;i1 < 20;i1++) {
			k = 18+(B)*61+13+(i1<<1);
			q = (short)( ( ( teamData[A][k]&0xff ) << 8 | teamData[A][k+1]&0xff ));
			if ((q!=-1)&&(score==decodeEntry( (short)q, entryBuffer )[23])) {
				teamData[A][k]=(byte)(z>>8);
				teamData[A][k+1]=(byte)(z);
				k = 18+(B)*61+13+(i<<1);
				teamData[A][k]=(byte)(q>>8);
				teamData[A][k+1]=(byte)(q);
				flags[(int)q][0] |= 4;
				break;
			}
		}
	  }
      i=findEntrySlot(A, B, z);
      short team=z;
      short posIndex=B;
      short teamIndex=A;
      score = decodeEntry( team, entryBuffer )[23];
      // replacement: same place and type first, then same type, then same place, then any
      for (i1=0;i1 < counters[26];i1++) {
         // Each pass takes the first matching fixture, flags it with bit 4 and clears it to -1 so
         // it cannot be picked twice. If no pass finds one, x stays -1 and the references below
         // that held z become 0xffff.
         if ((fixtures[i1][0]&0xffff)!=0xffff) {
            short temp3=fixtures[i1][0];
            decodeEntry(temp3, entryBuffer);
            // This key is packed the other way round from findLocation: team in the high byte,
            // slot in the low byte. Team 1, slot 3 is 0x0103.
            if (fixtures[i1][1]==(short)( ((short)( teamIndex&0xff )) << 8 | ((byte)( posIndex ))&0xff ) && entryBuffer[23]==score) {
               x=temp3;
               flags[(int)x][0] |= 4;
               fixtures[i1][0]=-1;
               break;
            }
         }
      }
      if (x==-1) {
         for (i1=0;i1 < counters[26];i1++) {
            if ((fixtures[i1][0]&0xffff)!=0xffff) {
               decodeEntry(fixtures[i1][0], entryBuffer);
               if (entryBuffer[23]==score) {
                  x=(fixtures[i1][0]);
                  flags[(int)x][0] |= 4;
                  fixtures[i1][0]=-1;
                  break;
               }
            }
         }
      }
      if (x==-1) {
         for (i1=0;i1 < counters[26];i1++) {
            if ((fixtures[i1][0]&0xffff)!=0xffff) {
               if (fixtures[i1][1]==(short)( ((short)( teamIndex&0xff )) << 8 | ((byte)( posIndex ))&0xff )) {
                  x=(short)(fixtures[i1][0]);
                  flags[(int)x][0] |= 4;
                  fixtures[i1][0]=-1;
                  break;
               }
            }
         }
      }
      if (x==-1) {
         for (i1=0;i1 < counters[26];i1++) {
            if ((fixtures[i1][0]&0xffff)!=0xffff) {
               x=(short)(fixtures[i1][0]);
               flags[(int)x][0] |= 4;
               fixtures[i1][0]=-1;
               break;
            }
         }
      }
      if (x!=-1) {
			teamData[A][(18+B*61)+13+(i<<1)]=(byte)(x>>8);
			teamData[A][(18+B*61)+13+(i<<1)+1]=(byte)(x);
		  }
		  k = 18+(B)*61+53;
		  if ((short)( ( ( teamData[A][k]&0xff ) << 8 | teamData[A][k+1]&0xff )) == z) {
			teamData[A][k]=(byte)(x>>8);
			teamData[A][k+1]=(byte)(x);
		   }
		  k = 18+(B)*61+55;
		  if ((short)( ( ( teamData[A][k]&0xff ) << 8 | teamData[A][k+1]&0xff )) == z) {
			teamData[A][k]=(byte)(x>>8);
			teamData[A][k+1]=(byte)(x);
		   }
		  k = 18+(B)*61+57;
		  if ((short)( ( ( teamData[A][k]&0xff ) << 8 | teamData[A][k+1]&0xff )) == z) {
			teamData[A][k]=(byte)(x>>8);
			teamData[A][k+1]=(byte)(x);
		   }
		  k = 18+(B)*61+59;
		  if ((short)( ( ( teamData[A][k]&0xff ) << 8 | teamData[A][k+1]&0xff )) == z) {
			teamData[A][k]=(byte)(x>>8);
			teamData[A][k+1]=(byte)(x);
		   }

		  // z then takes the first empty position of the own slot and raises its count at +10. If
		  // that slot has no empty position, nothing is added.
		  for (i1=0;i1 < 20;i1++) {
			v=18+61*byteState[2]+13+(i1<<1);
			if ((((short)( ( ( teamData[byteState[1]][v] & 0xff ) << 8 | teamData[byteState[1]][v+1] & 0xff )))&0xffff)==0xffff) {
			teamData[byteState[1]][v]=(byte)(z>>8);
			teamData[byteState[1]][v+1]=(byte)(z);
		  teamData[byteState[1]][18+61*byteState[2]+10]=(byte)(++teamData[byteState[1]][18+61*byteState[2]+10]);
		  flags[(int)(z)][0] |= 4;
		  itemRecords[i1][27]=100;
                  itemRecords[i1][28]=6;
                  fillSlots(itemRecords, teamData, byteState[1], byteState[2]);


		  break;
		  }
		}

		  return 0;
   }

	/**
	 * row selects the target team and col the target slot. Returns 2 when the own slot holds fewer
	 * than 17 entries, else 0.
	 */
	public	static	int		moveEntry(	short  icardId   		,	byte    row   		,	byte        	col        		)
	{
		int iRetvalue=0;
		int i					=	0				;
		byte myleague=byteState[1];
		byte t=byteState[2];
		short card=-1;
		boolean replaced = false;
		byte pla						;
		// pla keeps the count from before the removal, so pla - 1 is the last position used by the
		// fallback below.
		if ((pla=teamData[myleague][( (18+61*t)+10)]) < 17)
		{
			return 2;
		}
		i = findEntrySlot( myleague,t,icardId );
		for (iRetvalue=0;iRetvalue < 20;iRetvalue++) {
			if ((card = (short)( ( teamData[myleague][(18+61*t)+13+(iRetvalue<<1)] & 0xff ) << 8 | teamData[myleague][(18+61*t)+13+(iRetvalue<<1)+1]&0xff )) == icardId) {
				teamData[myleague][(18+61*t)+13+(iRetvalue<<1)] =(byte) 0xff;
				teamData[myleague][(18+61*t)+13+(iRetvalue<<1)+1] =(byte) 0xff;
				break;
			}
		}
		if (i < 11) {
			// fill the freed place with a reserve of the same type, else with the last entry
			for (iRetvalue=11;iRetvalue < 20;iRetvalue++) {
				card = (short)( ( teamData[myleague][(18+61*t)+13+(iRetvalue<<1)] & 0xff ) << 8 | teamData[myleague][(18+61*t)+13+(iRetvalue<<1)+1]&0xff );
				int i1 = decodeEntry( icardId, entryBuffer )[23];

				if (card != -1 && i1 == decodeEntry( card, entryBuffer )[23]) {
					teamData[myleague][(18+61*t)+13+(iRetvalue<<1)]=(byte)0xff;
					teamData[myleague][(18+61*t)+13+(iRetvalue<<1)+1]=(byte)0xff;
					teamData[myleague][(18+61*t)+13+(i<<1)]=(byte)(card>>8);
					teamData[myleague][(18+61*t)+13+(i<<1)+1]=(byte)(card);
					replaced=true;
					break;
				}
			}
			if (!replaced) {
				card=(short)( ( teamData[myleague][(18+61*t)+13+((pla-1)<<1)] & 0xff ) << 8 | teamData[myleague][(18+61*t)+13+((pla-1)<<1)+1]&0xff );
				teamData[myleague][(18+61*t)+13+((pla-1)<<1)]=(byte)0xff;
				teamData[myleague][(18+61*t)+13+((pla-1)<<1)+1]=(byte)0xff;
				teamData[myleague][(18+61*t)+13+(i<<1)]=(byte)(card>>8);
				teamData[myleague][(18+61*t)+13+(i<<1)+1]=(byte)(card);
			}
			if ( (short)( (teamData[myleague][(18+61*t)+53]&0xff) << 8 | teamData[myleague][(18+61*t)+53+1]&0xff ) == icardId)
			{
				teamData[myleague][(18+61*t)+53]=(byte)(card>>8);
				teamData[myleague][(18+61*t)+53+1]=(byte)(card);
			}
			if ( (short)( (teamData[myleague][(18+61*t)+55]&0xff) << 8 | teamData[myleague][(18+61*t)+55+1]&0xff ) == icardId)
			{
				teamData[myleague][(18+61*t)+55]=(byte)(card>>8);
				teamData[myleague][(18+61*t)+55+1]=(byte)(card);
			}
			if ( (short)( (teamData[myleague][(18+61*t)+57]&0xff) << 8 | teamData[myleague][(18+61*t)+57+1]&0xff ) == icardId)
			{
				teamData[myleague][(18+61*t)+57]=(byte)(card>>8);
				teamData[myleague][(18+61*t)+57+1]=(byte)(card);
			}
			if ( (short)( (teamData[myleague][(18+61*t)+59]&0xff) << 8 | teamData[myleague][(18+61*t)+59+1]&0xff ) == icardId)
			{
				teamData[myleague][(18+61*t)+59]=(byte)(card>>8);
				teamData[myleague][(18+61*t)+59+1]=(byte)(card);
			}
		}
		// The count drops by one for the removed entry, then reserves 11 to 19 are re-sorted.
		teamData[myleague][(18+61*t)+10]=(byte)(--teamData[myleague][(18+61*t)+10]);
		short posIndex=(short)t;
		short teamIndex=(short)myleague;
		{
		short[] shorts=new short[20];
			for (int index=11;index < 20;index++)
			{
				i=18+(posIndex*61) + (13+(index<<1));
	           shorts[index]=(short)( ( ( teamData[(teamIndex)][i] & 0xff ) << 8 | teamData[(teamIndex)][i+1] & 0xff ) );
			}
			sortRecords(teamData[(teamIndex)], posIndex, shorts, 11, 19);
           fillSlots(itemRecords, teamData, myleague, t);
		}
		{
			// put the entry in place of one of the same type in the target slot
			byte bt=decodeEntry			(icardId			,entryBuffer)[23];
			for (iRetvalue=0;iRetvalue < 20;iRetvalue++) {
				short entry=(short)( ( teamData[row][(18+61*col)+13+(iRetvalue<<1)] & 0xff ) << 8 | teamData[row][(18+61*col)+13+(iRetvalue<<1)+1]&0xff );
				if (decodeEntry			(entry,entryBuffer)[23] == bt)
				{
					card = entry;
					teamData[row][(18+61*col)+13+(iRetvalue<<1)]=(byte)(icardId>>8);
					teamData[row][(18+61*col)+13+(iRetvalue<<1)+1]=(byte)(icardId);

					flags[icardId		][0] |= 4;
					break;
				}
			}
		}
		// card, the entry displaced above, goes into the target slot's first empty position and
		// raises that slot's count.
		for (iRetvalue=0;iRetvalue < 20;iRetvalue++) {
				if ((((short)( ( teamData[row][(18+61*col)+13+(iRetvalue<<1)] & 0xff ) << 8 | teamData[row][(18+61*col)+13+(iRetvalue<<1)+1]&0xff ))&0xffff)==0xffff) {
					teamData[row][(18+61*col)+13+(iRetvalue<<1)]=(byte)(card>>8);
					teamData[row][(18+61*col)+13+(iRetvalue<<1)+1]=(byte)(card);

					teamData[row][18+col*61+10]=(byte)(++teamData[row][18+col*61+10]);
					flags[card][0] |= 4;
					break;
				}

				}

		return 0;

	}
	private	static boolean	hasFreeSlot	(	short myleague	,	short t	)
	{
        for (int i=0;i < 20;i++)
        {
           int j=18+61*(t)+13+(i<<1);
           // One empty position among the 20 is enough.
           if (((short)( ( teamData[myleague][j] & 0xff ) << 8 | teamData[myleague][j+1] & 0xff ) & 0xffff)==0xffff)
					return	true	;

        }

		return false	;

	}
}
