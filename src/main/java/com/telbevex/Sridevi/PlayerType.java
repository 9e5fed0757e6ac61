package com.telbevex.Sridevi;

/**
 * How the screens' player gets its audio.
 */
enum PlayerType
{
    STREAM
}
