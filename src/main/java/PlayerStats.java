/*
 * Generates random stats for four players and turns them into payout multipliers for three kinds
 * of bet. generate fills the shared static values array: 0-3 speed, 4-7 power, 8-11 technique,
 * 12-14 the sum of each row, and 15-18 a win ratio per player. The payout methods read those
 * slots, so generate must run first.
 */
import java.util.Random;

final class PlayerStats {
    static float[] values;
    private Random random = ScreenUtil.random;
    private int accuracy = 100 - (11 + random.nextInt(10));

    final void generate() {
        values = new float[20];

        int[] speedArray = new int[]{3000, 1200, 900, 300};
        int[] powerArray = new int[]{2000, 600, 300, 100};
        int[] techniqueArray = new int[]{2500, 800, 600, 200};

        shuffle(speedArray);
        shuffle(powerArray);
        shuffle(techniqueArray);

        fillRow(0, speedArray, 12);
        fillRow(4, powerArray, 13);
        fillRow(8, techniqueArray, 14);

        float calculatedSpeed = values[12] * accuracy / 100.0F;

        // Accuracy is 79 to 89 percent. For example, sum 5500, accuracy 80 and speed 1250 give
        // (4400 - 1250) / 1250 = 2.52; each speed is under 3100 and the scaled sum is over 4200,
        // so this is positive.
        values[15] = (calculatedSpeed - values[0]) / values[0];

        if (values[15] == 0) {
            values[15] = 1;
        }

        values[16] = (calculatedSpeed - values[1]) / values[1];

        if (values[16] == 0) {
            values[16] = 1;
        }

        values[17] = (calculatedSpeed - values[2]) / values[2];

        if (values[17] == 0) {
            values[17] = 1;
        }

        values[18] = (calculatedSpeed - values[3]) / values[3];

        if (values[18] == 0) {
            values[18] = 1;
        }
    }

    private void fillRow(int arrayStart, int[] randomRange, int sumIndex) {
        values[arrayStart] = randomRange[0] + ((float) random.nextInt(100));
        values[arrayStart + 1] = randomRange[1] + ((float) random.nextInt(100));
        values[arrayStart + 2] = randomRange[2] + ((float) random.nextInt(100));
        values[arrayStart + 3] = randomRange[3] + ((float) random.nextInt(100));
        values[sumIndex] = values[arrayStart] + values[arrayStart + 1] + values[arrayStart + 2] + values[arrayStart + 3];
    }

    private void shuffle(int[] values) {
        for (int i = 0, length = 4, temp; i < length; i++) {
            // nextInt() may be negative, so % 4 gives -3 to 3 and abs maps it to 0-3; equal
            // indexes make a no-op swap.
            int targetIndex1 = Math.abs(random.nextInt() % 4);
            int targetIndex2 = Math.abs(random.nextInt() % 4);
            temp = values[targetIndex1];
            values[targetIndex1] = values[targetIndex2];
            values[targetIndex2] = temp;
        }
    }

    public final float winPayout(int player, int stake) {
        float a = 0;

        // stake / 2 is integer division, so stake 5 counts as 2; player 1 to 4 reads values[15] to
        // values[18].
        if ((a = roundHundredths(values[player + 14] * (stake / 2))) < 1) {
            a = 1;
        }

        return a;
    }

    public final float placePayout(int player, int stake) {
        float b = 0;

        if ((b = roundHundredths((values[13] / 2) / values[player + 3] * (stake / 2))) < 1) {
            b = 1;
        }

        return b;
    }

    public final float showPayout(int player, int stake) {
        float c = 0;

        if ((c = roundHundredths((values[14] / 3) / values[player + 7] * (stake / 2))) < 1) {
            c = 1;
        }

        return c;
    }

    private static float roundHundredths(float value) {
        // Keeps whole hundredths, then rounds to a tenth: 3.456 becomes 345, and digit 5 adds 5 to
        // give 350, which is returned as 3.5.
        value = (int) (value * 100);
        int valueDigit = (int) (value % 10);

        if (valueDigit >= 5) {
            value += (10 - valueDigit);
        } else if (valueDigit < 5) {
            value -= valueDigit;
        }

        return value / 100;
    }
}
