package com.draroro.http;

public final class R
{
}
