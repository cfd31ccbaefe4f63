// Curves filter: curveTexture is ACVFilter's 256x1 lookup (r, g, b per input level).
precision mediump float;

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D curveTexture;
uniform float brightness;
uniform float contrast;
uniform float saturation;

vec3 adjust(vec3 c) {
    c = c * brightness;
    c = (c - 0.5) * contrast + 0.5;
    float l = dot(c, vec3(0.2125, 0.7154, 0.0721));
    return clamp(mix(vec3(l), c, saturation), 0.0, 1.0);
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    // Level v sits at the centre of texel v: (v * 255 + 0.5) / 256.
    vec3 at = (color.rgb * 255.0 + 0.5) / 256.0;
    vec3 curved = vec3(texture2D(curveTexture, vec2(at.r, 0.5)).r,
                       texture2D(curveTexture, vec2(at.g, 0.5)).g,
                       texture2D(curveTexture, vec2(at.b, 0.5)).b);
    gl_FragColor = vec4(adjust(curved), color.a);
}
