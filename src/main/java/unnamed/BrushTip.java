/*
 * Holds every setting of one brush tip as public fields and moves them between JSON, copies and a
 * hash. The JSON constructor falls back to each field's declared default and clamps numbers into
 * fixed ranges, so partial or out-of-range input still yields a usable tip; toJson writes the same
 * keys back as stored. Many settings come in pairs, one for normal and one for pixel mode, and
 * computeHash mixes in only the member of each pair that matches its flag. copy duplicates all
 * fields, and the static computeDiameter derives a stamp size from width, pressure and tilt.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrushTip {
   /**
    * Along with name and builtinId, this is left out of computeHash, so tips that differ only in
    * these fields hash alike.
    */
   public String id = "";
   public String name = "";

   /**
    * Default 1; JSON values are clamped to 1..10.
    */
   public int shape = 1;

   public String textureId = "";

   /**
    * Opacity on a 255 scale; loading clamps it to 5..255, so a stored 0 becomes 5. computeHash
    * reads this field in normal mode and the PixelMode twin below when its flag is true.
    */
   public int stampOpacity255 = 255;
   public int stampOpacityPixelMode255 = 255;
   public boolean antialiasing = true;
   public boolean antialiasingPixelMode = false;
   /**
    * Clamped to 1..200 on load, so JSON can never set spacing to 0.
    */
   public int stampSpacingPercent = 12;
   /**
    * Allows up to 700 on load, far above the 0..100 of the other jitter fields.
    */
   public int stampPositionJitterPercent = 0;
   public int stampDiameterJitterPercent = 0;
   public int stampDiameterJitterPixelModePercent = 0;
   public int stampOpacityJitterPercent = 0;
   public int stampOpacityJitterPixelModePercent = 0;
   /**
    * Clamped to -180..180 on load; the angle mode is clamped to 1..2 and the angle jitter to
    * 0..180.
    */
   public int stampAngleDeg = 0;
   public int stampAngleMode = 1;
   public int stampAngleJitterDeg = 0;
   public int stampBlurPercent = 0;
   /**
    * Clamped to 1..4 on load.
    */
   public int blendMode = 1;
   /**
    * The mode is clamped to 0..3. After loading, each influence below may be -200..200 and each
    * limit 10..100; the speed influence starts negative at -30, while pressure and touch size
    * start at +30.
    */
   public int dynamicDiameterMode = 0;
   public int dynamicDiameterSpeedInfluencePercent = -30;
   public int dynamicDiameterSpeedLimitPercent = 100;
   public int dynamicDiameterPressureInfluencePercent = 30;
   public int dynamicDiameterPressureLimitPercent = 100;
   public int dynamicDiameterTouchSizeInfluencePercent = 30;
   public int dynamicDiameterTouchSizeLimitPercent = 100;
   /**
    * Clamped to 0..100 on load.
    */
   public int diameterStartPercent = 100;

   /**
    * Same structure, defaults and load ranges as the diameter block above, with
    * opacityStartPercent in 0..100.
    */
   public int dynamicOpacityMode = 0;
   public int opacityStartPercent = 100;
   public int dynamicOpacitySpeedInfluencePercent = -30;
   public int dynamicOpacitySpeedLimitPercent = 100;
   public int dynamicOpacityPressureInfluencePercent = 30;
   public int dynamicOpacityPressureLimitPercent = 100;
   public int dynamicOpacityTouchSizeInfluencePercent = 30;
   public int dynamicOpacityTouchSizeLimitPercent = 100;

   /**
    * The flag, the strength and the lag compensation each have a pixel-mode twin. Strengths are
    * clamped to 0..100, and computeHash reads a twin only when its flag is true.
    */
   public boolean stabilization = true;
   public boolean stabilizationPixelMode = false;
   public int stabilizationStrengthPercent = 40;
   public int stabilizationStrengthPixelModePercent = 40;
   public boolean stabilizationLagCompensation = false;
   public boolean stabilizationLagCompensationPixelMode = false;

   /**
    * Round-trips through JSON and copy but is not hashed.
    */
   public String builtinId = "";

   /**
    * A null object throws JSONException; every key is optional, and a missing one keeps the
    * declared default. Example: {"shape":12,"stampSpacingPercent":0} yields shape 10 and spacing
    * 1, with every other field at its default.
    */
   public BrushTip(JSONObject obj) throws JSONException {
       if (obj == null) {
           throw new JSONException("Tip JSON is null");
       }

       // id falls back to a literal empty string, not to the current field as the keys after it
       // do.
       this.id = obj.optString("id", "");
       this.name = obj.optString("name", this.name);
       // The fallback is applied before clamping, so a missing key keeps the default unchanged and
       // only supplied values get limited.
       this.shape = Utils.clamp(obj.optInt("shape", this.shape), 1, 10);
       this.textureId = obj.optString("textureId", this.textureId);
       // The floor of 5 keeps a loaded stamp opacity above zero.
       this.stampOpacity255 = Utils.clamp(obj.optInt("stampOpacity255", this.stampOpacity255), 5, 255);
       this.stampOpacityPixelMode255 = Utils.clamp(obj.optInt("stampOpacityPixelMode255", this.stampOpacityPixelMode255), 5, 255);
       this.antialiasing = obj.optBoolean("antialiasing", this.antialiasing);
       this.antialiasingPixelMode = obj.optBoolean("antialiasingPixelMode", this.antialiasingPixelMode);
       this.stampSpacingPercent = Utils.clamp(obj.optInt("stampSpacingPercent", this.stampSpacingPercent), 1, 200);
       this.stampPositionJitterPercent = Utils.clamp(obj.optInt("stampPositionJitterPercent", this.stampPositionJitterPercent), 0, 700);
       this.stampDiameterJitterPercent = Utils.clamp(obj.optInt("stampDiameterJitterPercent", this.stampDiameterJitterPercent), 0, 100);
       this.stampDiameterJitterPixelModePercent = Utils.clamp(obj.optInt("stampDiameterJitterPixelModePercent", this.stampDiameterJitterPixelModePercent), 0, 100);
       this.stampOpacityJitterPercent = Utils.clamp(obj.optInt("stampOpacityJitterPercent", this.stampOpacityJitterPercent), 0, 100);
       this.stampOpacityJitterPixelModePercent = Utils.clamp(obj.optInt("stampOpacityJitterPixelModePercent", this.stampOpacityJitterPixelModePercent), 0, 100);
       this.stampAngleDeg = Utils.clamp(obj.optInt("stampAngleDeg", this.stampAngleDeg), -180, 180);
       this.stampAngleMode = Utils.clamp(obj.optInt("stampAngleMode", this.stampAngleMode), 1, 2);
       this.stampAngleJitterDeg = Utils.clamp(obj.optInt("stampAngleJitterDeg", this.stampAngleJitterDeg), 0, 180);
       this.stampBlurPercent = Utils.clamp(obj.optInt("stampBlurPercent", this.stampBlurPercent), 0, 100);
       this.blendMode = Utils.clamp(obj.optInt("blendMode", this.blendMode), 1, 4);
       this.dynamicDiameterMode = Utils.clamp(obj.optInt("dynamicDiameterMode", this.dynamicDiameterMode), 0, 3);
       this.dynamicDiameterSpeedInfluencePercent = Utils.clamp(obj.optInt("dynamicDiameterSpeedInfluencePercent", this.dynamicDiameterSpeedInfluencePercent), -200, 200);
       this.dynamicDiameterSpeedLimitPercent = Utils.clamp(obj.optInt("dynamicDiameterSpeedLimitPercent", this.dynamicDiameterSpeedLimitPercent), 10, 100);
       this.dynamicDiameterPressureInfluencePercent = Utils.clamp(obj.optInt("dynamicDiameterPressureInfluencePercent", this.dynamicDiameterPressureInfluencePercent), -200, 200);
       this.dynamicDiameterPressureLimitPercent = Utils.clamp(obj.optInt("dynamicDiameterPressureLimitPercent", this.dynamicDiameterPressureLimitPercent), 10, 100);
       this.dynamicDiameterTouchSizeInfluencePercent = Utils.clamp(obj.optInt("dynamicDiameterTouchSizeInfluencePercent", this.dynamicDiameterTouchSizeInfluencePercent), -200, 200);
       this.dynamicDiameterTouchSizeLimitPercent = Utils.clamp(obj.optInt("dynamicDiameterTouchSizeLimitPercent", this.dynamicDiameterTouchSizeLimitPercent), 10, 100);
       this.diameterStartPercent = Utils.clamp(obj.optInt("diameterStartPercent", this.diameterStartPercent), 0, 100);
       this.dynamicOpacityMode = Utils.clamp(obj.optInt("dynamicOpacityMode", this.dynamicOpacityMode), 0, 3);
       this.opacityStartPercent = Utils.clamp(obj.optInt("opacityStartPercent", this.opacityStartPercent), 0, 100);
       this.dynamicOpacitySpeedInfluencePercent = Utils.clamp(
               obj.optInt("dynamicOpacitySpeedInfluencePercent", this.dynamicOpacitySpeedInfluencePercent),
               -200,
               200
       );
       this.dynamicOpacitySpeedLimitPercent = Utils.clamp(obj.optInt("dynamicOpacitySpeedLimitPercent", this.dynamicOpacitySpeedLimitPercent), 10, 100);
       this.dynamicOpacityPressureInfluencePercent = Utils.clamp(
               obj.optInt("dynamicOpacityPressureInfluencePercent", this.dynamicOpacityPressureInfluencePercent),
               -200,
               200
       );
       this.dynamicOpacityPressureLimitPercent = Utils.clamp(obj.optInt("dynamicOpacityPressureLimitPercent", this.dynamicOpacityPressureLimitPercent), 10, 100);
       this.dynamicOpacityTouchSizeInfluencePercent = Utils.clamp(
               obj.optInt("dynamicOpacityTouchSizeInfluencePercent", this.dynamicOpacityTouchSizeInfluencePercent),
               -200,
               200
       );
       this.dynamicOpacityTouchSizeLimitPercent = Utils.clamp(obj.optInt("dynamicOpacityTouchSizeLimitPercent", this.dynamicOpacityTouchSizeLimitPercent), 10, 100);
       // Booleans get no range check; org.json's optBoolean also accepts the strings "true" and
       // "false".
       this.stabilization = obj.optBoolean("stabilization", this.stabilization);
       this.stabilizationPixelMode = obj.optBoolean("stabilizationPixelMode", this.stabilizationPixelMode);
       this.stabilizationStrengthPercent = Utils.clamp(obj.optInt("stabilizationStrengthPercent", this.stabilizationStrengthPercent), 0, 100);
       this.stabilizationStrengthPixelModePercent = Utils.clamp(obj.optInt("stabilizationStrengthPixelModePercent", this.stabilizationStrengthPixelModePercent), 0, 100);
       this.stabilizationLagCompensation = obj.optBoolean("stabilizationLagCompensation", this.stabilizationLagCompensation);
       this.stabilizationLagCompensationPixelMode = obj.optBoolean("stabilizationLagCompensationPixelMode", this.stabilizationLagCompensationPixelMode);
       this.builtinId = obj.optString("builtinId", this.builtinId);
   }

   /**
    * Mixes the drawing settings with the usual multiply-by-31 scheme, seeded by the mode flag (1
    * for pixel mode, 0 otherwise). For each normal/pixel pair only the value for the requested
    * mode goes in. Int overflow wraps silently, as Java defines.
    */
   public final int computeHash(boolean pixelMode) {
       int result = pixelMode ? 1 : 0;
       result = 31 * result + this.shape;
       // A null textureId contributes 0 rather than throwing.
       result = 31 * result + (this.textureId != null ? this.textureId.hashCode() : 0);
       // Example of the pick: with pixelMode true, a tip with stampDiameterJitterPercent 30 and a
       // PixelMode twin of 0 contributes 0 here.
       result = 31 * result + (pixelMode ? this.stampDiameterJitterPixelModePercent : this.stampDiameterJitterPercent);
       result = 31 * result + (pixelMode ? this.stampOpacityPixelMode255 : this.stampOpacity255);
       result = 31 * result + (pixelMode ? this.stampOpacityJitterPixelModePercent : this.stampOpacityJitterPercent);
       result = 31 * result + (pixelMode ? (this.antialiasingPixelMode ? 1 : 0) : (this.antialiasing ? 1 : 0));
       // Fields from here to dynamicOpacityTouchSizeLimitPercent have no twin and go in for both
       // modes.
       result = 31 * result + this.stampSpacingPercent;
       result = 31 * result + this.stampPositionJitterPercent;
       result = 31 * result + this.stampAngleDeg;
       result = 31 * result + this.stampAngleMode;
       result = 31 * result + this.stampAngleJitterDeg;
       result = 31 * result + this.stampBlurPercent;
       result = 31 * result + this.blendMode;
       result = 31 * result + this.dynamicDiameterMode;
       result = 31 * result + this.dynamicDiameterSpeedInfluencePercent;
       result = 31 * result + this.dynamicDiameterSpeedLimitPercent;
       result = 31 * result + this.dynamicDiameterPressureInfluencePercent;
       result = 31 * result + this.dynamicDiameterPressureLimitPercent;
       result = 31 * result + this.dynamicDiameterTouchSizeInfluencePercent;
       result = 31 * result + this.dynamicDiameterTouchSizeLimitPercent;
       result = 31 * result + this.diameterStartPercent;
       result = 31 * result + this.dynamicOpacityMode;
       result = 31 * result + this.opacityStartPercent;
       result = 31 * result + this.dynamicOpacitySpeedInfluencePercent;
       result = 31 * result + this.dynamicOpacitySpeedLimitPercent;
       result = 31 * result + this.dynamicOpacityPressureInfluencePercent;
       result = 31 * result + this.dynamicOpacityPressureLimitPercent;
       result = 31 * result + this.dynamicOpacityTouchSizeInfluencePercent;
       result = 31 * result + this.dynamicOpacityTouchSizeLimitPercent;
       // The three stabilization values close the hash, each one picked by the mode flag.
       result = 31 * result + (pixelMode ? (this.stabilizationPixelMode ? 1 : 0) : (this.stabilization ? 1 : 0));
       result = 31 * result + (pixelMode ? this.stabilizationStrengthPixelModePercent : this.stabilizationStrengthPercent);
       return 31 * result + (pixelMode ? (this.stabilizationLagCompensationPixelMode ? 1 : 0) : (this.stabilizationLagCompensation ? 1 : 0));
   }

   /**
    * Writes every field under the key the constructor reads, so new BrushTip(tip.toJson())
    * reproduces any tip whose values are in range. A value set directly outside a range is written
    * as it is and is clamped only on the next load.
    */
   public final JSONObject toJson() throws JSONException {
       JSONObject obj = new JSONObject();
       obj.put("id", this.id);
       obj.put("name", this.name);
       obj.put("shape", this.shape);
       obj.put("textureId", this.textureId);
       obj.put("stampOpacity255", this.stampOpacity255);
       obj.put("stampOpacityPixelMode255", this.stampOpacityPixelMode255);
       obj.put("antialiasing", this.antialiasing);
       obj.put("antialiasingPixelMode", this.antialiasingPixelMode);
       obj.put("stampSpacingPercent", this.stampSpacingPercent);
       obj.put("stampPositionJitterPercent", this.stampPositionJitterPercent);
       obj.put("stampDiameterJitterPercent", this.stampDiameterJitterPercent);
       obj.put("stampDiameterJitterPixelModePercent", this.stampDiameterJitterPixelModePercent);
       obj.put("stampOpacityJitterPercent", this.stampOpacityJitterPercent);
       obj.put("stampOpacityJitterPixelModePercent", this.stampOpacityJitterPixelModePercent);
       obj.put("stampAngleDeg", this.stampAngleDeg);
       obj.put("stampAngleMode", this.stampAngleMode);
       obj.put("stampAngleJitterDeg", this.stampAngleJitterDeg);
       obj.put("stampBlurPercent", this.stampBlurPercent);
       obj.put("blendMode", this.blendMode);
       obj.put("dynamicDiameterMode", this.dynamicDiameterMode);
       obj.put("dynamicDiameterSpeedInfluencePercent", this.dynamicDiameterSpeedInfluencePercent);
       obj.put("dynamicDiameterSpeedLimitPercent", this.dynamicDiameterSpeedLimitPercent);
       obj.put("dynamicDiameterPressureInfluencePercent", this.dynamicDiameterPressureInfluencePercent);
       obj.put("dynamicDiameterPressureLimitPercent", this.dynamicDiameterPressureLimitPercent);
       obj.put("dynamicDiameterTouchSizeInfluencePercent", this.dynamicDiameterTouchSizeInfluencePercent);
       obj.put("dynamicDiameterTouchSizeLimitPercent", this.dynamicDiameterTouchSizeLimitPercent);
       obj.put("diameterStartPercent", this.diameterStartPercent);
       obj.put("dynamicOpacityMode", this.dynamicOpacityMode);
       obj.put("opacityStartPercent", this.opacityStartPercent);
       obj.put("dynamicOpacitySpeedInfluencePercent", this.dynamicOpacitySpeedInfluencePercent);
       obj.put("dynamicOpacitySpeedLimitPercent", this.dynamicOpacitySpeedLimitPercent);
       obj.put("dynamicOpacityPressureInfluencePercent", this.dynamicOpacityPressureInfluencePercent);
       obj.put("dynamicOpacityPressureLimitPercent", this.dynamicOpacityPressureLimitPercent);
       obj.put("dynamicOpacityTouchSizeInfluencePercent", this.dynamicOpacityTouchSizeInfluencePercent);
       obj.put("dynamicOpacityTouchSizeLimitPercent", this.dynamicOpacityTouchSizeLimitPercent);
       obj.put("stabilization", this.stabilization);
       obj.put("stabilizationPixelMode", this.stabilizationPixelMode);
       obj.put("stabilizationStrengthPercent", this.stabilizationStrengthPercent);
       obj.put("stabilizationStrengthPixelModePercent", this.stabilizationStrengthPixelModePercent);
       obj.put("stabilizationLagCompensation", this.stabilizationLagCompensation);
       obj.put("stabilizationLagCompensationPixelMode", this.stabilizationLagCompensationPixelMode);
       obj.put("builtinId", this.builtinId);
       return obj;
   }
    /**
     * Returns 1 unless tilt, minWidth and pressurePercent are all positive. Otherwise it scales
     * minWidth by 0.3, a tilt term and a pressure term, rounds up and clamps the result to 4..32.
     */
    public static int computeDiameter(float minWidth, int pressurePercent, int tilt) {
        if (tilt > 0 && !(minWidth <= 0.0F) && pressurePercent > 0) {
            // Tilt above 100 counts as 100, so the tilt term tops out at 1.
            int clampedTilt = Utils.clamp(tilt, 0, 100);
            float normalizedTilt = (float)clampedTilt / 100.0F;
            // Pressure is clamped to 5..255 and divided by 255, so pressureFactor spans about 0.61
            // to 1.0.
            float normalizedPressure = (float)Utils.clamp(pressurePercent, 5, 255) / 255.0F;
            // Grows faster than tilt itself: tilt 50 gives 0.5 × 0.75 = 0.375, and tilt 100 gives
            // 1.
            float tiltInfluence = normalizedTilt * (0.5F + 0.5F * normalizedTilt);
            float pressureFactor = 0.6F + 0.4F * normalizedPressure;
            // Example: minWidth 100, pressure 255 and tilt 50 give 100 × 0.3 × 0.375 × 1.0 =
            // 11.25, which ceil makes 12.
            float diameter = minWidth * 0.3F * tiltInfluence * pressureFactor;
            // Tiny inputs still come out as 4 here, so only the early return can produce 1.
            return Utils.clamp((int) Math.ceil(diameter), 4, 32);
        } else {
            return 1;
        }
    }

    /**
     * Leaves every field at its declared default; copy starts from such an instance.
     */
    public BrushTip() {
    }

    /**
     * Every field is a primitive or an immutable String, so later changes to the copy never reach
     * the original. A new field is carried over only if it is also assigned here.
     */
    public final BrushTip copy() {
        BrushTip copy = new BrushTip();
        copy.id = this.id;
        copy.name = this.name;
        copy.shape = this.shape;
        copy.textureId = this.textureId;
        copy.stampOpacity255 = this.stampOpacity255;
        copy.stampOpacityPixelMode255 = this.stampOpacityPixelMode255;
        copy.antialiasing = this.antialiasing;
        copy.antialiasingPixelMode = this.antialiasingPixelMode;
        copy.stampSpacingPercent = this.stampSpacingPercent;
        copy.stampPositionJitterPercent = this.stampPositionJitterPercent;
        copy.stampDiameterJitterPercent = this.stampDiameterJitterPercent;
        copy.stampDiameterJitterPixelModePercent = this.stampDiameterJitterPixelModePercent;
        copy.stampOpacityJitterPercent = this.stampOpacityJitterPercent;
        copy.stampOpacityJitterPixelModePercent = this.stampOpacityJitterPixelModePercent;
        copy.stampAngleDeg = this.stampAngleDeg;
        copy.stampAngleMode = this.stampAngleMode;
        copy.stampAngleJitterDeg = this.stampAngleJitterDeg;
        copy.stampBlurPercent = this.stampBlurPercent;
        copy.blendMode = this.blendMode;
        copy.dynamicDiameterMode = this.dynamicDiameterMode;
        copy.dynamicDiameterSpeedInfluencePercent = this.dynamicDiameterSpeedInfluencePercent;
        copy.dynamicDiameterSpeedLimitPercent = this.dynamicDiameterSpeedLimitPercent;
        copy.dynamicDiameterPressureInfluencePercent = this.dynamicDiameterPressureInfluencePercent;
        copy.dynamicDiameterPressureLimitPercent = this.dynamicDiameterPressureLimitPercent;
        copy.dynamicDiameterTouchSizeInfluencePercent = this.dynamicDiameterTouchSizeInfluencePercent;
        copy.dynamicDiameterTouchSizeLimitPercent = this.dynamicDiameterTouchSizeLimitPercent;
        copy.diameterStartPercent = this.diameterStartPercent;
        copy.dynamicOpacityMode = this.dynamicOpacityMode;
        copy.opacityStartPercent = this.opacityStartPercent;
        copy.dynamicOpacitySpeedInfluencePercent = this.dynamicOpacitySpeedInfluencePercent;
        copy.dynamicOpacitySpeedLimitPercent = this.dynamicOpacitySpeedLimitPercent;
        copy.dynamicOpacityPressureInfluencePercent = this.dynamicOpacityPressureInfluencePercent;
        copy.dynamicOpacityPressureLimitPercent = this.dynamicOpacityPressureLimitPercent;
        copy.dynamicOpacityTouchSizeInfluencePercent = this.dynamicOpacityTouchSizeInfluencePercent;
        copy.dynamicOpacityTouchSizeLimitPercent = this.dynamicOpacityTouchSizeLimitPercent;
        copy.stabilization = this.stabilization;
        copy.stabilizationPixelMode = this.stabilizationPixelMode;
        copy.stabilizationStrengthPercent = this.stabilizationStrengthPercent;
        copy.stabilizationStrengthPixelModePercent = this.stabilizationStrengthPixelModePercent;
        copy.stabilizationLagCompensation = this.stabilizationLagCompensation;
        copy.stabilizationLagCompensationPixelMode = this.stabilizationLagCompensationPixelMode;
        copy.builtinId = this.builtinId;
        return copy;
    }
}
