package com.telbevex.Sridevi;

/**
 * Whether the player service holds audio focus.
 */
enum FocusState
{
    NoFocus, Focused
}
