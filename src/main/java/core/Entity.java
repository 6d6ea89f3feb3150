package core;

import java.io.Serializable;

/**
 ** Entity маркерный интерфейс.
 */

public interface Entity extends Serializable
{
}
