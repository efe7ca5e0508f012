package com.norvezo.tasknotes;

// Shared state and helpers of the app; nearly every class calls into it.
public class Utility {
}
