package io.audioengine.mobile

/**
 * Asks the player to resume.
 */
class ResumeRequest
