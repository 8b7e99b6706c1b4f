package com.cyvario.acc;

//How the player screens play their tracks; streaming is the one way there is.
public enum PlayerType { STREAM }
