/*
 * Replaces GLES20 in Robolectric tests and keeps all its state in a companion object, which lasts
 * until reset() is called. A single counter hands out every texture, framebuffer, shader, program
 * and location name, so no two names match and none is 0. glAttachShader copies the shader's type
 * and source into the program's list at the moment it runs, so glShaderSource must come first.
 * Uniform writes are kept only for the program named by the last glUseProgram. Tests read the
 * results through programs, uniform, fragment, draws, deletedTextures and badAttributes.
 */
package com.welroza.mediaeditor.editor.filter

import android.opengl.GLES20
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.FloatBuffer

/**
 * GLES20 for the filter tests: hands out names like Robolectric's own shadow and records what a
 * driver would keep: each program's shader sources, uniform values per program (a value reaches a
 * uniform only while its program is in use, as in GL), draws, deleted textures, and attribute
 * indices that no glGetAttribLocation gave.
 */
@Implements(GLES20::class)
class GlRecorder {
    /**
     * One glDrawArrays call: the program in use at that moment, the mode and the vertex count; the
     * first index is not kept.
     */
    data class Draw(val program: Int, val mode: Int, val count: Int)

    companion object {
        /**
         * Every call that gives out a name uses this counter, and reset() leaves it alone, so
         * names keep rising; the first name is 1.
         */
        private var next = 0
        /**
         * After reset() this is 0, meaning no program is in use, so uniform writes are dropped
         * until glUseProgram runs.
         */
        private var current = 0
        private val shaderType = HashMap<Int, Int>()
        private val shaderSource = HashMap<Int, String>()
        /** program -> (shader type, source) */
        val programs = HashMap<Int, MutableList<Pair<Int, String>>>()
        private val locations = HashMap<Pair<Int, String>, Int>()
        /**
         * Only glGetUniformLocation fills this, so set() ignores attribute locations and unknown
         * ones.
         */
        private val locationOwner = HashMap<Int, Pair<Int, String>>()
        /**
         * Each write replaces the whole array, so only the last value for each program and uniform
         * name is kept.
         */
        private val values = HashMap<Pair<Int, String>, FloatArray>()
        private val attributes = HashSet<Int>()
        val draws = ArrayList<Draw>()
        val deletedTextures = ArrayList<Int>()
        val badAttributes = ArrayList<Int>()

        fun reset() {
            listOf(shaderType, shaderSource, programs, locations, locationOwner, values).forEach { it.clear() }
            listOf(attributes, draws, deletedTextures, badAttributes).forEach { it.clear() }
            current = 0
        }

        fun uniform(program: Int, name: String): FloatArray? = values[program to name]
        /**
         * Gives the source of the first fragment shader attached, or null for an unknown program
         * or one without a fragment shader.
         */
        fun fragment(program: Int) = programs[program]?.firstOrNull { it.first == GLES20.GL_FRAGMENT_SHADER }?.second

        private fun set(location: Int, value: FloatArray) {
            val owner = locationOwner[location] ?: return
            // For example, a location from program 5 that is written while program 8 is in use is
            // dropped.
            if (owner.first == current) values[owner] = value
        }

        /**
         * duplicate() reads n floats from the buffer's current position without moving the
         * caller's buffer.
         */
        private fun FloatBuffer.take(n: Int) = FloatArray(n).also { duplicate().get(it) }
        /**
         * Writes n rising names from ids[offset] onward: with next at 5 and n at 2, ids gets 6 and
         * 7.
         */
        private fun gen(n: Int, ids: IntArray, offset: Int) = repeat(n) { ids[offset + it] = ++next }

        @JvmStatic @Implementation fun glGenTextures(n: Int, ids: IntArray, offset: Int) = gen(n, ids, offset)
        @JvmStatic @Implementation fun glGenFramebuffers(n: Int, ids: IntArray, offset: Int) = gen(n, ids, offset)
        @JvmStatic @Implementation fun glCheckFramebufferStatus(target: Int) = GLES20.GL_FRAMEBUFFER_COMPLETE
        @JvmStatic @Implementation fun glCreateShader(type: Int) = (++next).also { shaderType[it] = type }
        @JvmStatic @Implementation fun glShaderSource(shader: Int, source: String) { shaderSource[shader] = source }
        @JvmStatic @Implementation fun glCreateProgram() = (++next).also { programs[it] = ArrayList() }
        @JvmStatic @Implementation fun glAttachShader(program: Int, shader: Int) {
            // Throws NullPointerException when the program did not come from glCreateProgram or
            // the shader has no type or source.
            programs[program]!! += shaderType[shader]!! to shaderSource[shader]!!
        }
        /**
         * Every query answers 1 (GL_TRUE), so compile and link checks pass whatever is asked.
         */
        @JvmStatic @Implementation fun glGetShaderiv(shader: Int, name: Int, params: IntArray, offset: Int) { params[offset] = 1 }
        @JvmStatic @Implementation fun glGetProgramiv(program: Int, name: Int, params: IntArray, offset: Int) { params[offset] = 1 }
        @JvmStatic @Implementation fun glUseProgram(program: Int) { current = program }
        @JvmStatic @Implementation fun glGetUniformLocation(program: Int, name: String) =
            locations.getOrPut(program to name) { (++next).also { locationOwner[it] = program to name } }
        @JvmStatic @Implementation fun glGetAttribLocation(program: Int, name: String) =
            locations.getOrPut(program to name) { (++next).also { attributes += it } }
        @JvmStatic @Implementation fun glEnableVertexAttribArray(index: Int) = checkAttribute(index)
        @JvmStatic @Implementation fun glDisableVertexAttribArray(index: Int) = checkAttribute(index)
        /**
         * Each call with an unknown index is recorded, repeats included.
         */
        private fun checkAttribute(index: Int) { if (index !in attributes) badAttributes += index }
        @JvmStatic @Implementation fun glDrawArrays(mode: Int, first: Int, count: Int) { draws += Draw(current, mode, count) }
        @JvmStatic @Implementation fun glDeleteTextures(n: Int, ids: IntArray, offset: Int) {
            repeat(n) { deletedTextures += ids[offset + it] }
        }
        @JvmStatic @Implementation fun glUniform1i(location: Int, x: Int) = set(location, floatArrayOf(x.toFloat()))
        @JvmStatic @Implementation fun glUniform1f(location: Int, x: Float) = set(location, floatArrayOf(x))
        /**
         * Reads count vec2 values: a count of 3 reads 6 floats.
         */
        @JvmStatic @Implementation fun glUniform2fv(location: Int, count: Int, v: FloatBuffer) = set(location, v.take(2 * count))
        @JvmStatic @Implementation fun glUniform2fv(location: Int, count: Int, v: FloatArray, offset: Int) =
            set(location, v.copyOfRange(offset, offset + 2 * count))
        @JvmStatic @Implementation fun glUniform4fv(location: Int, count: Int, v: FloatBuffer) = set(location, v.take(4 * count))
        /**
         * Reads 16 floats per matrix; transpose is not applied.
         */
        @JvmStatic @Implementation fun glUniformMatrix4fv(location: Int, count: Int, transpose: Boolean, v: FloatArray, offset: Int) =
            set(location, v.copyOfRange(offset, offset + 16 * count))
    }
}
