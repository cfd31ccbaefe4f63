// Draws a part over a copy of the canvas (backdropTexture) with one of CATexture's blend modes,
// mixed in by the part's alpha times opacity.
precision mediump float;

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D backdropTexture;
uniform vec2 backdropSize;
uniform float opacity;
uniform int blendMode;

float overlayC(float b, float s) {
    return b < 0.5 ? 2.0 * s * b : 1.0 - 2.0 * (1.0 - s) * (1.0 - b);
}

float dodgeC(float b, float s) {
    return s >= 1.0 ? 1.0 : min(1.0, b / (1.0 - s));
}

float burnC(float b, float s) {
    return s <= 0.0 ? (b >= 1.0 ? 1.0 : 0.0) : 1.0 - min(1.0, (1.0 - b) / s);
}

float softLightC(float b, float s) {
    if (s <= 0.5) {
        return b - (1.0 - 2.0 * s) * b * (1.0 - b);
    }
    float d = b <= 0.25 ? ((16.0 * b - 12.0) * b + 4.0) * b : sqrt(b);
    return b + (2.0 * s - 1.0) * (d - b);
}

vec3 blend(vec3 b, vec3 s) {
    if (blendMode == 1) return b * s;                                   // multiply
    if (blendMode == 2) return b + s - b * s;                           // screen
    if (blendMode == 3) return vec3(overlayC(b.r, s.r), overlayC(b.g, s.g), overlayC(b.b, s.b));
    if (blendMode == 4) return min(b, s);                               // darken
    if (blendMode == 5) return max(b, s);                               // lighten
    if (blendMode == 6) return vec3(dodgeC(b.r, s.r), dodgeC(b.g, s.g), dodgeC(b.b, s.b));
    if (blendMode == 7) return vec3(burnC(b.r, s.r), burnC(b.g, s.g), burnC(b.b, s.b));
    if (blendMode == 8) return vec3(softLightC(b.r, s.r), softLightC(b.g, s.g), softLightC(b.b, s.b));
    if (blendMode == 9) return vec3(overlayC(s.r, b.r), overlayC(s.g, b.g), overlayC(s.b, b.b)); // hard light
    if (blendMode == 10) return abs(b - s);                             // difference
    if (blendMode == 11) return b + s - 2.0 * b * s;                    // exclusion
    if (blendMode == 12) return min(b + s, vec3(1.0));                  // add
    return s;                                                           // normal
}

void main()
{
    vec4 src = texture2D(inputImageTexture, textureCoordinate);
    vec4 dst = texture2D(backdropTexture, gl_FragCoord.xy / backdropSize);
    // Bitmaps are uploaded premultiplied.
    vec3 s = src.a > 0.0 ? src.rgb / src.a : vec3(0.0);
    float a = src.a * opacity;
    gl_FragColor = vec4(mix(dst.rgb, clamp(blend(dst.rgb, s), 0.0, 1.0), a), a + dst.a * (1.0 - a));
}
