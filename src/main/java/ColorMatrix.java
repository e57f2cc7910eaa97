/**
 * Colour transform for AnimatedSprite.applyTint, with coefficients scaled by 1024. The no-argument
 * matrix is the frightened look: a cold grey-blue with the brightness kept.
 */
final class ColorMatrix {
    int m00 = 307, m01 = 604, m02 = 113;
    int m10 = 307, m11 = 604, m12 = 113;
    int m20 = 400, m21 = 786, m22 = 147;
    int offset = -131072;
    int scale = 1024;
}
