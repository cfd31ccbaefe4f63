// Pass-through filter with brightness, contrast and saturation (1.0 leaves the image as it is).
precision mediump float;

varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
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
    gl_FragColor = vec4(adjust(color.rgb), color.a);
}
