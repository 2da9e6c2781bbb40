/*
 * Draws the race HUD and result screens from static state: loadImages fetches the digit, rank,
 * gauge and laps sprites and fills bestTimeParts, and the draw methods then paint onto
 * GameSettings.screenGraphics through TextDrawer and Align. Times in milliseconds are split into
 * minutes modulo 100, seconds and hundredths, each shown as two zero-padded digits separated by
 * colons. drawRankings totals points over the events of the selected track's group of three and
 * orders the four racers by how many score higher, while drawStandings does this for one event.
 * The images and bestTimeParts must be set before any draw method runs.
 */
import Velrador.GameState;

import ZenmeLix.ImageLoader;

import Menu.TextDrawer;
import Menu.Align;

import javax.microedition.lcdui.Image;

public class LapTimeHud {
	private static Image displayImage;

	/**
	 * Digit sprite i sits at index i, so a single decimal digit indexes it directly.
	 */
	private static Image[] digitImages;

	private static Image lapsImage;

	/**
	 * Minutes, seconds and hundredths of the selected track's best time, filled by updateBestTime.
	 */
	public static int[] bestTimeParts;
	/**
	 * The badge for rank r+1 sits at index r, loaded from rank_1 to rank_4.
	 */
	private static Image[] rankImages;

	/**
	 * Loads the ten digit sprites, four rank badges, the gauge frame and the laps label, then
	 * fills the best time parts. Any failure is only logged, so later draw calls can hit null images.
	 */
	public static void loadImages() {
		digitImages = new Image[10];
		rankImages = new Image[4];
		try {
			for (int i = 0; i < digitImages.length; i++) {
				digitImages[i] = ImageLoader.loadResourceImage(new StringBuffer()
						.append("/content/interface/mph/").append(i)
						.append("_mph.png").toString());
			}

			for (int i = 0; i < rankImages.length; i++) {
				rankImages[i] = ImageLoader.loadResourceImage(new StringBuffer()
						.append("/content/interface/rank/rank_").append(i + 1)
						.append(".png").toString());
			}

			displayImage = ImageLoader
					.loadResourceImage("/content/interface/anzeige_mph.png");
			lapsImage = ImageLoader
					.loadResourceImage("/content/interface/laps.png");
			updateBestTime();
		} catch (Exception e) {
			GameState.log(e.toString());
		}
	}

	/**
	 * Splits the stored best time by the same rules as drawTime; 83456 ms gives minutes 1, seconds
	 * 83-60 = 23 and hundredths (83456-60000-23000)/10 = 45, shown as 01:23:45.
	 */
	public static void updateBestTime() {
		long time = GameSettings.bestTimes[GameSettings.selectedTrack];
		bestTimeParts = new int[3];
		bestTimeParts[0] = (int) (time / 60000L) % 100;
		bestTimeParts[1] = (int) time / 1000 - bestTimeParts[0] * 60;
		bestTimeParts[2] = (int) ((time - bestTimeParts[0] * 60000 - bestTimeParts[1] * 1000) / 10L);
	}

	/**
	 * Prints the running time in font 1 at x screenWidth minus 60 line spacings, y -10, then draws
	 * a steering gauge: a black frame, a green bar inset by two pixels and a two-pixel black
	 * marker, centered on x 320, half of the fixed width 640.
	 */
	public static void drawTime(long time) {
		int minutes = (int) (time / 60000L) % 100;
		int seconds = (int) time / 1000 - minutes * 60;
		int hundredths = (int) ((time - minutes * 60000 - seconds * 1000) / 10L);

		// Writing tens and units separately pads each field to two digits, so 5 seconds prints as
		// 05.
		String text = (new StringBuffer()).append("").append(minutes / 10).append(
				"").append(minutes % 10).append(":").append(seconds / 10).append("")
				.append(seconds % 10).append(":").append(hundredths / 10).append("")
				.append(hundredths % 10).toString();
		TextDrawer.select(1);
		TextDrawer.drawLeft(text, GameSettings.screenWidth - 60
				* TextDrawer.lineSpacing, -10);

		int width = 640;
		int center = 400;
		// marker position on the bar, derived from the steering input
		int markerOffset = center - RaceScreen2.steering >> 2;

		GameSettings.screenGraphics.setColor(0);
		GameSettings.screenGraphics.fillRect((width >> 1) - 102, 348, 204, 10);

		GameSettings.screenGraphics.setColor(0, 255, 0);
		GameSettings.screenGraphics.fillRect((width >> 1) - 100, 350, 200, 6);

		GameSettings.screenGraphics.setColor(0);
		// Subtraction binds before the shift, so steering 0 gives (400-0)>>2 = 100 and a marker at
		// 320+100-101 = 319, while steering 400 gives 0 and x 219, at the bar's left edge.
		GameSettings.screenGraphics.fillRect((width >> 1) + markerOffset - 101, 348, 2, 10);
	}

	/**
	 * Uses the best time parts from updateBestTime, so that method must have run first.
	 */
	public static void drawBestTime() {
		// Same two-digit formatting as drawTime, in font 2 at y 20, below the running time at y
		// -10.
		String text = (new StringBuffer()).append("").append(
				bestTimeParts[0] / 10).append("").append(bestTimeParts[0] % 10)
				.append(":").append(bestTimeParts[1] / 10).append("").append(
						bestTimeParts[1] % 10).append(":").append(
						bestTimeParts[2] / 10).append("").append(
						bestTimeParts[2] % 10).toString();
		TextDrawer.select(2);
		TextDrawer.drawLeft(text, GameSettings.screenWidth - 60
				* TextDrawer.lineSpacing, 20);
	}

	/**
	 * Each entry uses two text rows: rank and name on row entryIndex*2+2, and the points plus label
	 * 62 on the next row.
	 */
	private static void drawRankEntry(byte rank, String name,
			byte points, byte entryIndex) {
		int yOffset = 0;

		StringBuffer prefix = new StringBuffer();
		// Entries share one column: the sample text is centered, and names and points are indented
		// by the width of its rank prefix so they line up for any rank number.
		int xPos = (GameSettings.screenWidth - TextDrawer.stringWidth("5. ORANGE BLITZ")) / 2;
		// Rows advance by currentHeight()-1 from a base of 10 line spacings, so entry 0 takes rows
		// 2 and 3 and entry 1 takes rows 4 and 5.
		Align
				.drawText(prefix.append(rank + 1).append(". ").toString(), xPos,
						yOffset + 10 * TextDrawer.lineSpacing
								+ (TextDrawer.currentHeight() - 1)
								* (entryIndex * 2 + 2), 5591040);
		Align.drawText(name, xPos + TextDrawer.stringWidth("5. "), yOffset
				+ 10 * TextDrawer.lineSpacing
				+ (TextDrawer.currentHeight() - 1) * (entryIndex * 2 + 2),
				5591040);
		Align.drawText((new StringBuffer()).append(points).append(" ")
				.append(GameSettings.strings.getLabel(62)).toString(), xPos
				+ TextDrawer.stringWidth("5. "), yOffset + 10
				* TextDrawer.lineSpacing + (TextDrawer.currentHeight() - 1)
				* (entryIndex * 2 + 3), 5591040);
	}

	public static void drawRankings() {
		String title;
		// Race classes 3, 4 and 5 take labels 50, 51 and 52; every other class falls back to label
		// 53.
		switch (GameSettings.raceClass) {
		case 3:
			title = GameSettings.strings.getLabel(50);

			break;

		case 4:
			title = GameSettings.strings.getLabel(51);

			break;

		case 5:
			title = GameSettings.strings.getLabel(52);

			break;

		default:
			title = GameSettings.strings.getLabel(53);
		}

		String subtitle;
		// Tracks 2, 5, 8 and 11, the last of each group of three, get label 60; the rest get 61.
		if ((GameSettings.selectedTrack + 1) % 3 != 0) {
			subtitle = GameSettings.strings.getLabel(61);
		} else {
			subtitle = GameSettings.strings.getLabel(60);
		}

		byte score0 = 0;
		byte score1 = 0;
		byte score2 = 0;
		byte score3 = 0;
		byte posIdx0 = 0;
		byte posIdx1 = 0;
		byte posIdx2 = 0;
		byte posIdx3 = 0;
		int eventsToCount = 0;
		// For tracks 0 to 11 this equals selectedTrack % 3 + 1, the number of events played so far
		// in the group; any other index leaves it 0 and all scores stay 0.
		switch (GameSettings.selectedTrack) {
		case 0:
		case 3:
		case 6:
		case 9:
			eventsToCount = 1;

			break;

		case 1:
		case 4:
		case 7:
		case 10:
			eventsToCount = 2;

			break;

		case 2:
		case 5:
		case 8:
		case 11:
			eventsToCount = 3;
		}

		// Walks back from the current event, so track 5 sums events 5, 4 and 3, the whole second
		// group.
		for (int event = 0; event < eventsToCount; event++) {
			// opponentPlaces holds three 12-entry blocks, one per opponent, indexed by event. The
			// results are looked up in placePoints to get points.
			score0 += GameSettings.placePoints[GameSettings.playerPlaces[GameSettings.selectedTrack
					- event]];
			score1 += GameSettings.placePoints[GameSettings.opponentPlaces[GameSettings.selectedTrack
					- event]];
			score2 += GameSettings.placePoints[GameSettings.opponentPlaces[GameSettings.selectedTrack
					- event + 12]];
			score3 += GameSettings.placePoints[GameSettings.opponentPlaces[GameSettings.selectedTrack
					- event + 24]];
		}

		// a position is the number of competitors with a higher score
		if (score1 > score0)
			posIdx0++;
		if (score2 > score0)
			posIdx0++;
		if (score3 > score0)
			posIdx0++;
		if (score0 > score1)
			posIdx1++;
		if (score2 > score1)
			posIdx1++;
		if (score3 > score1)
			posIdx1++;
		if (score0 > score2)
			posIdx2++;
		if (score1 > score2)
			posIdx2++;
		if (score3 > score2)
			posIdx2++;
		if (score0 > score3)
			posIdx3++;
		if (score1 > score3)
			posIdx3++;
		if (score2 > score3)
			posIdx3++;

		int yOffset = 0;
		int circuitNameWidth = TextDrawer.stringWidth(subtitle) > TextDrawer
				.stringWidth("5. ORANGE BLITZ") ? TextDrawer
				.stringWidth(subtitle) : TextDrawer
				.stringWidth("5. ORANGE BLITZ");
		int xCol = (GameSettings.screenWidth - circuitNameWidth) / 2 - 10;

		TextDrawer.select(1);
		Align.drawText(title, 0, yOffset + 4 * TextDrawer.lineSpacing,
				7827456);
		Align.drawText(subtitle, 0, yOffset + 12 * TextDrawer.lineSpacing,
				7827456);

		byte row = 0;

		// Racers with equal scores share a position index and the index after them is skipped:
		// scores 6, 6, 3, 1 give indices 0, 0, 2, 3, so both leaders print as 1. and the third as
		// 3. Within one index the order is player, then opponents 1 to 3.
		for (byte pos = 0; pos < 4; pos++) {
			if (pos == posIdx0) {
				// The player's entry uses font 2 to set it apart; the opponents use font 1.
				TextDrawer.select(2);
				drawRankEntry(pos, GameSettings.carNames[GameSettings.racerCars[0]], score0, row);
				// row counts entries already drawn, so rows stay consecutive even when a position
				// index is skipped.
				row++;
			}

			if (pos == posIdx1) {
				TextDrawer.select(1);
				drawRankEntry(pos, GameSettings.carNames[GameSettings.racerCars[1]], score1, row);
				row++;
			}

			if (pos == posIdx2) {
				TextDrawer.select(1);
				drawRankEntry(pos, GameSettings.carNames[GameSettings.racerCars[2]], score2, row);
				row++;
			}

			if (pos == posIdx3) {
				TextDrawer.select(1);
				drawRankEntry(pos, GameSettings.carNames[GameSettings.racerCars[3]], score3, row);
				row++;
			}
		}
	}

	/**
	 * Same layout as drawRankings, but it shows the finishing place of the current event alone,
	 * taken straight from the place arrays.
	 */
	public static void drawStandings() {
		// The title is the level name and the subtitle is label 59, drawn at the same rows as in
		// drawRankings.
		String title = Level.name;
		String subtitle = GameSettings.strings.getLabel(59);

		int yOffset = 0;
		int circuitNameWidth = TextDrawer.stringWidth(subtitle) > TextDrawer
				.stringWidth("5. ORANGE BLITZ") ? TextDrawer
				.stringWidth(subtitle) : TextDrawer
				.stringWidth("5. ORANGE BLITZ");
		int xCol = (GameSettings.screenWidth - circuitNameWidth) / 2 - 10;

		TextDrawer.select(1);
		Align.drawText(title, 0, yOffset + 4 * TextDrawer.lineSpacing,
				7827456);
		Align.drawText(subtitle, 0, yOffset + 12 * TextDrawer.lineSpacing,
				7827456);

		byte row = 0;
		byte pos;

		// Places are compared directly with pos, so racers sharing a place are drawn together in
		// player-first order, and a place outside 0 to 3 is never drawn.
		for (pos = 0; pos < 4; pos++) {
			if (pos == GameSettings.playerPlaces[GameSettings.selectedTrack]) {
				TextDrawer.select(2);
				drawRankEntry(pos, GameSettings.carNames[GameSettings.racerCars[0]],
						GameSettings.placePoints[GameSettings.playerPlaces[GameSettings.selectedTrack]],
						row);
				row++;
			}

			if (pos == GameSettings.opponentPlaces[GameSettings.selectedTrack]) {
				TextDrawer.select(1);
				drawRankEntry(pos, GameSettings.carNames[GameSettings.racerCars[1]],
						GameSettings.placePoints[GameSettings.opponentPlaces[GameSettings.selectedTrack]],
						row);
				row++;
			}

			if (pos == GameSettings.opponentPlaces[GameSettings.selectedTrack + 12]) {
				TextDrawer.select(1);
				drawRankEntry(pos, GameSettings.carNames[GameSettings.racerCars[2]],
						GameSettings.placePoints[GameSettings.opponentPlaces[GameSettings.selectedTrack + 12]],
						row);
				row++;
			}

			if (pos == GameSettings.opponentPlaces[GameSettings.selectedTrack + 24]) {
				TextDrawer.select(1);
				drawRankEntry(pos, GameSettings.carNames[GameSettings.racerCars[3]],
						GameSettings.placePoints[GameSettings.opponentPlaces[GameSettings.selectedTrack + 24]],
						row);
				row++;
			}
		}
	}

	public static void drawDigits(int speed, int ignored) {
		// Only the last three digits show: 1234 draws 2, 3 and 4, with x offsets shrinking from
		// the hundreds digit to the units digit, and the gauge frame is drawn last so it lies over
		// them.
		int digits = speed % 1000;

		Align.drawImage(digitImages[digits / 100], 2
				* digitImages[0].getWidth() - 12, displayImage.getHeight(),
				11182080);
		Align.drawImage(digitImages[digits % 100 / 10], digitImages[0].getWidth()
				- 7, displayImage.getHeight(), 11182080);
		Align.drawImage(digitImages[digits % 10], -2, displayImage.getHeight(),
				11182080);
		Align.drawImage(displayImage, 0, 0, 11182080);
	}

	public static void drawLapCounter(int currentLap, int totalLaps) {
		// Only the units digit of each count is drawn, so lap 12 of 15 shows 2 and 5.
		int lapDigit = currentLap % 10;
		int totalDigit = totalLaps % 10;

		Align.drawImage(lapsImage, 0, 7, 10063872);
		Align.drawImage(digitImages[totalDigit], 30, 17, 10063872);
		Align.drawImage(digitImages[lapDigit], 0, 17, 10063872);
	}

	public static void drawRankImage(int rank) {
		// rank indexes rankImages directly, so 0 shows the rank_1 badge and valid values are 0 to
		// 3.
		GameSettings.screenGraphics.drawImage(rankImages[rank], 0, 0, 0);
	}
}
