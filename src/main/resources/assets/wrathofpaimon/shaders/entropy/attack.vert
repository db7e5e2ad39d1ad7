#version 330 core
// One world object per instance: the unit mesh placed at its camera-relative origin along its u, v, w axes.
in vec3 aPosition;
in vec3 aNormal;
in vec2 aUv;
uniform mat4 uVP;
uniform vec4 uOrigin[32]; // xyz origin, w kind
uniform vec4 uU[32];      // xyz axis, w seed
uniform vec4 uV[32];      // xyz axis, w move
uniform vec4 uW[32];      // xyz axis
uniform vec4 uParams[32]; // age, progress, alpha, cue
uniform vec4 uExtra[32];  // |u|, |v|, detail, solid
out vec3 vPoint;
out vec3 vNormal;
out vec2 vUv;
out vec3 vLocal;
flat out vec4 vObject;  // kind, seed, move, detail
flat out vec4 vParams;
flat out float vSolid;

void main() {
    int i = gl_InstanceID;
    mat3 axes = mat3(uU[i].xyz, uV[i].xyz, uW[i].xyz);
    vPoint = uOrigin[i].xyz + axes * aPosition;
    vNormal = normalize(transpose(inverse(axes)) * aNormal);
    vUv = aUv;
    vLocal = aPosition;
    vObject = vec4(uOrigin[i].w, uU[i].w, uV[i].w, uExtra[i].z);
    vParams = uParams[i];
    vSolid = uExtra[i].w;
    gl_Position = uVP * vec4(vPoint, 1.0);
}
